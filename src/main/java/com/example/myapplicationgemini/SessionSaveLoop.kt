/*
 * Every five seconds, writes the folder selection, current index, track URI, position and skin
 * name to SharedPreferences, the keys restoreSession reads. Writing waits until restoration has
 * run, a controller exists and a folder is selected, so default startup state cannot overwrite the
 * saved session first.
 */
package com.example.myapplicationgemini

import android.content.SharedPreferences

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.media3.session.MediaController

import kotlinx.coroutines.delay

suspend fun sessionSaveLoop(
    prefs: SharedPreferences,
    isRestoredState: MutableState<Boolean>,
    controllerState: MutableState<MediaController?>,
    selectedFolderNamesState: MutableState<Set<String>>,
    currentPlaylistState: MutableState<List<Song>>,
    currentIndexState: MutableIntState,
    currentPosState: MutableLongState,
    currentSkinState: MutableState<AppSkin>
) {
    val isRestored by isRestoredState
    val controller by controllerState
    val selectedFolderNames by selectedFolderNamesState
    val currentPlaylist by currentPlaylistState
    val currentIndex by currentIndexState
    val currentPos by currentPosState
    val currentSkin by currentSkinState
    while (true) {
        if (isRestored && controller != null && selectedFolderNames.isNotEmpty()) {
            // null安全な呼び出しを使用し、エルビス演算子でデフォルト値を設定
            // An index outside the playlist saves an empty URI instead of throwing.
            val currentUri = currentPlaylist.getOrNull(currentIndex)?.uri ?: ""
            // One editor puts all the keys together, and apply writes them to disk in the
            // background.
            prefs.edit()
                .putStringSet("selected_folders", selectedFolderNames)
                .putInt("last_index", currentIndex)
                .putString("last_uri", currentUri)
                .putLong("last_pos", currentPos)
                .putString("last_skin", currentSkin.name)
                .apply()
        }
        // A restored position can lag actual playback by up to this interval.
        delay(5000)
    }
}
