/*
 * Animates the playlist list to the current track's row, and does nothing when the index falls
 * outside the playlist, such as -1 or after the list shrank.
 */
package com.example.myapplicationgemini

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue

suspend fun scrollToCurrentSong(
    playlistState: LazyListState,
    currentIndexState: MutableIntState,
    currentPlaylistState: MutableState<List<Song>>
) {
    val currentIndex by currentIndexState
    val currentPlaylist by currentPlaylistState
    if (currentIndex in currentPlaylist.indices) {
        playlistState.animateScrollToItem(currentIndex)
    }
}
