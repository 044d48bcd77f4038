/*
 * Rebuilds the last session in the controller once, after songs are loaded and a controller
 * exists. It reads the keys that sessionSaveLoop writes, keeps the songs whose folder is in the
 * saved set as the playlist, and loads them into the controller as media items whose URI is also
 * their media ID. It then seeks to the saved track and position and prepares the player.
 */
package com.example.myapplicationgemini

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaController

fun restoreSession(
    prefs: SharedPreferences,
    allSongsState: MutableState<List<Song>>,
    controllerState: MutableState<MediaController?>,
    isRestoredState: MutableState<Boolean>,
    selectedFolderNamesState: MutableState<Set<String>>,
    currentPlaylistState: MutableState<List<Song>>
) {
    val allSongs by allSongsState
    val controller by controllerState
    var isRestored by isRestoredState
    var selectedFolderNames by selectedFolderNamesState
    var currentPlaylist by currentPlaylistState
    // Any missing condition returns without setting isRestored, so a later call can still restore.
    if (allSongs.isNotEmpty() && controller != null && !isRestored) {
        // The set from getStringSet must not be modified, so it is copied.
        val savedFoldersSet: Set<String>? = prefs.getStringSet("selected_folders", null)?.toSet()
        
        if (!savedFoldersSet.isNullOrEmpty()) {
            selectedFolderNames = savedFoldersSet
            val matchingSongs = allSongs.filter { song -> savedFoldersSet.contains(song.folder) }
            currentPlaylist = matchingSongs
            
            controller?.let { mediaController ->
                mediaController.setMediaItems(
                    matchingSongs.map { song ->
                        MediaItem.Builder()
                            .setUri(song.uri)
                            .setMediaId(song.uri)
                            .build()
                    }
                )
            }
            
            // 前回の曲が見つからなければ先頭から再開
            val lastUri = prefs.getString("last_uri", "")
            // indexOfFirst gives -1 when the saved URI is absent or empty.
            val savedIndex = matchingSongs.indexOfFirst { it.uri == lastUri }
            // For example, -1 becomes 0, while 3 stays 3.
            val restoredIndex = savedIndex.coerceAtLeast(0)
                
            // On the fallback to index 0, the first song starts from its beginning.
            controller?.seekTo(restoredIndex, if (savedIndex < 0) 0L else prefs.getLong("last_pos", 0L))
            controller?.prepare()
        }
        // This is set even when no folders were saved, which stops further restores and lets
        // sessionSaveLoop begin writing.
        isRestored = true // 一度だけ実行するフラグ
    }
}
