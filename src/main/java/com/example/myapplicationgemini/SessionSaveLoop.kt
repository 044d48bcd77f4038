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
    isRestoredDelegate: MutableState<Boolean>,
    controllerDelegate: MutableState<MediaController?>,
    selectedFolderNamesDelegate: MutableState<Set<String>>,
    currentPlaylistDelegate: MutableState<List<Song>>,
    currentIndexDelegate: MutableIntState,
    currentPosDelegate: MutableLongState,
    currentSkinDelegate: MutableState<AppSkin>
) {
    val isRestored by isRestoredDelegate
    val controller by controllerDelegate
    val selectedFolderNames by selectedFolderNamesDelegate
    val currentPlaylist by currentPlaylistDelegate
    val currentIndex by currentIndexDelegate
    val currentPos by currentPosDelegate
    val currentSkin by currentSkinDelegate
    while (true) {
        // Saving waits until the restore has run. Otherwise these early values would overwrite the
        // stored session before restoreSession reads it. An empty folder set is never written.
        if (isRestored && controller != null && selectedFolderNames.isNotEmpty()) {
            // null安全な呼び出しを使用し、エルビス演算子でデフォルト値を設定
            val currentIndexValue = currentIndex
            // An index outside the playlist saves an empty URI instead of throwing.
            val currentUri = currentPlaylist.getOrNull(currentIndexValue)?.uri ?: ""
            // apply() writes to disk in the background, so the loop is not blocked.
            prefs.edit()
                .putStringSet("selected_folders", selectedFolderNames)
                .putInt("last_index", currentIndex)
                .putString("last_uri", currentUri)
                .putLong("last_pos", currentPos)
                .putString("last_skin", currentSkin.name)
                .apply()
        }
        // Up to about 5 seconds of position can be lost.
        delay(5000)
    }
}
