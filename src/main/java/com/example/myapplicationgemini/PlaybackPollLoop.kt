/*
 * Polls the MediaController every 500 ms and copies its track index, position, duration, playing
 * flag and shuffle flag into Compose state holders, so composables reading those states follow
 * playback. The loop never returns by itself and ends only when its coroutine is cancelled.
 */
package com.example.myapplicationgemini

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.media3.session.MediaController

import kotlinx.coroutines.delay

suspend fun playbackPollLoop(
    controllerState: MutableState<MediaController?>,
    currentIndexState: MutableIntState,
    currentPosState: MutableLongState,
    durationState: MutableLongState,
    isPlayingState: MutableState<Boolean>,
    isShuffleState: MutableState<Boolean>
) {
    val controller by controllerState
    var currentIndex by currentIndexState
    var currentPos by currentPosState
    var duration by durationState
    var isPlaying by isPlayingState
    var isShuffle by isShuffleState
    while (true) {
        // While no controller is set, every state keeps its last value.
        controller?.let {
            currentIndex = it.currentMediaItemIndex
            currentPos = it.currentPosition
            // Media3 reports an unknown duration as a negative constant, so clamping stores 0
            // instead.
            duration = it.duration.coerceAtLeast(0L)
            isPlaying = it.isPlaying
            isShuffle = it.shuffleModeEnabled
        }
        delay(500)
    }
}
