/*
 * Stores equalizer band levels in Compose state and sends each change to a media session as a
 * custom command. It also provides two modifiers for a vertical slider: one rotates what is drawn,
 * and the other swaps the measured size so layout reserves vertical space. The close button calls
 * the caller's dismiss callback and uses the skin's accent colour.
 */
package com.example.myapplicationgemini

import android.os.Bundle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand

// Equalizer helpers: band level handling, the rotated slider's layer and layout,
// and the equalizer's close button.
internal fun onBandLevelChanged(
    bandLevels: SnapshotStateList<Float>,
    index: Int,
    controller: MediaController?,
    newValue: Float
) {
    // Local state is updated first, so the UI shows the new value even when controller is null and
    // no command goes out.
    bandLevels[index] = newValue
    val extras = Bundle()
    extras.putInt("band", index)
    // The level is truncated toward zero, so 3.7 becomes 3 and -2.9 becomes -2.
    extras.putInt("level", newValue.toInt())
    // Band and level travel in the call's args bundle, and the command's own extras stay empty.
    controller?.sendCustomCommand(SessionCommand("SET_BAND_LEVEL", Bundle.EMPTY), extras)
}

fun Modifier.rotate90(): Modifier {
    return this.graphicsLayer {
        // The negative angle turns content counterclockwise, so a slider's start end sits at the
        // bottom.
        rotationZ = -90f
        transformOrigin = TransformOrigin.Center
    }
}

// Measures with width and height swapped so a rotated slider takes vertical space.
fun Modifier.verticalSlider(): Modifier {
    return this.layout { measurable, constraints ->
        val placeable = measurable.measure(Constraints(
            minWidth = constraints.minHeight,
            maxWidth = constraints.maxHeight,
            minHeight = constraints.minWidth,
            maxHeight = constraints.maxWidth
        ))
        layout(placeable.height, placeable.width) {
            // These offsets centre the child in the swapped box: a 300x40 child in a 40x300 box is
            // placed at (-130, 130).
            placeable.place(
                -((placeable.width - placeable.height) / 2),
                -((placeable.height - placeable.width) / 2)
            )
        }
    }
}

@Composable
fun EqualizerCloseButton(onDismiss: () -> Unit, skin: AppSkin) {
    Button(
        onClick = onDismiss,
        colors = ButtonDefaults.buttonColors(containerColor = skin.accentColor)
    ) { Text("Close Equalizer") }
}
