/*
 * Compose cleanup hook that releases the activity's visualizer and its media controller future
 * when the effect leaves composition.
 */
package com.example.myapplicationgemini

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.session.MediaController

class VisualizerAndControllerDisposer(private val activity: MainActivity) : DisposableEffectResult {
    override fun dispose() {
        activity.visualizer?.release()
        activity.controllerFuture?.let { MediaController.releaseFuture(it) }
    }
}
