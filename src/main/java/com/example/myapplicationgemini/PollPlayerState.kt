/*
 * Once a second, asks the current media controller for EQ and audio data through the custom
 * command GET_EQ_DATA and copies the reply's extras into Compose state. Format, sample rate,
 * bitrate and bit depth refresh every round. Volume, band frequencies, levels and level limits
 * load only while the band list is empty. The visualizer is rebuilt when the session id changes.
 * The loop never exits by itself and runs until its coroutine is cancelled.
 */
package com.example.myapplicationgemini

import android.os.Bundle
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.Dp
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import kotlinx.coroutines.delay
import kotlinx.coroutines.guava.await

suspend fun MainActivity.pollPlayerState(
    controllerState: MutableState<MediaController?>,
    eqBandLevels: SnapshotStateList<Float>,
    eqFrequencies: SnapshotStateList<Int>,
    barHeights: SnapshotStateList<Dp>,
    peakHeights: SnapshotStateList<Dp>,
    audioFormat: MutableState<String>,
    audioSampleRate: MutableIntState,
    audioBitrate: MutableIntState,
    audioBitDepth: MutableIntState,
    appVolume: MutableFloatState,
    eqMinLevel: MutableFloatState,
    eqMaxLevel: MutableFloatState,
    activeAudioSessionId: MutableIntState
) {
    while (true) {
        val currentController = controllerState.value
        if (currentController != null) {
            try {
                val getEqDataCommand = SessionCommand("GET_EQ_DATA", Bundle.EMPTY)
                val res = currentController.sendCustomCommand(getEqDataCommand, Bundle.EMPTY).await()
                val sessionId = res.extras.getInt("audioSessionId", 0)
                audioFormat.value = res.extras.getString("format", "Unknown")
                audioSampleRate.value = res.extras.getInt("sampleRate", 0)
                audioBitrate.value = res.extras.getInt("bitrate", 0)
                audioBitDepth.value = res.extras.getInt("bitDepth", 0)
                // Falls back to the current app volume, so a missing key leaves it unchanged.
                val remoteVolume = res.extras.getFloat("volume", appVolume.value)
                // Once bands are filled, later replies no longer overwrite volume or EQ values.
                if (eqBandLevels.isEmpty()) {
                    appVolume.value = remoteVolume
                    eqFrequencies.clear()
                    eqFrequencies.addAll(res.extras.getIntArray("frequencies")?.toList() ?: emptyList())
                    eqBandLevels.clear()
                    eqBandLevels.addAll(res.extras.getIntArray("levels")?.map { v -> v.toFloat() } ?: emptyList())
                    // Missing limits fall back to -1500 and 1500.
                    eqMinLevel.value = res.extras.getShort("minLevel", -1500).toFloat()
                    eqMaxLevel.value = res.extras.getShort("maxLevel", 1500).toFloat()
                }
                // Id 0 means no session was reported. A new id or a missing visualizer calls
                // setupVisualizer, so id 42 arriving after 17 rebuilds it.
                if (sessionId != 0 && (sessionId != activeAudioSessionId.value || visualizer == null)) {
                    activeAudioSessionId.value = sessionId
                    setupVisualizer(sessionId, barHeights, peakHeights)
                }
            } catch (e: Exception) {
                // Ignore exceptions
            }
        }
        // A null controller or a failed command simply waits for the next round.
        delay(1000)
    }
}
