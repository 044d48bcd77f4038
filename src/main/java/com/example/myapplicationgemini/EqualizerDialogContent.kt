/*
 * Builds the body of an equalizer dialog: in portrait, a volume slider and two headings; then, in
 * any orientation, a horizontally scrolling row with one vertical slider per entry of bandLevels.
 * Each band column shows a frequency label taken from frequencies, a slider over
 * minLevel..maxLevel, and the level divided by 100 and truncated to an integer. Band slider
 * changes go to onBandLevelChanged with the shared bandLevels list, the band index and the
 * controller. The volume slider only reports through onVolumeChange, so the caller holds the
 * volume state.
 */
package com.example.myapplicationgemini

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.session.MediaController

/**
 * The volume value should stay within 0..1, the volume slider's range. The length of bandLevels
 * sets the number of bands, and frequencies is read by the same index.
 */
@Composable
fun EqualizerDialogContent(
    isLandscape: Boolean,
    volume: Float,
    onVolumeChange: (Float) -> Unit,
    skin: AppSkin,
    bandLevels: SnapshotStateList<Float>,
    frequencies: List<Int>,
    minLevel: Float,
    maxLevel: Float,
    controller: MediaController?
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Landscape drops the volume slider and headings, leaving the space to the much taller
        // band sliders.
        if (!isLandscape) {
            Text("Volume", color = Color.White, fontWeight = FontWeight.Bold)
            Slider(
                value = volume,
                onValueChange = onVolumeChange,
                valueRange = 0f..1f,
                colors = SliderDefaults.colors(
                    thumbColor = skin.accentColor,
                    activeTrackColor = skin.accentColor
                )
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text("Console Equalizer", color = Color.White, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(8.dp))
        }
        
        // sliderLength is the slider's unrotated width, which becomes its visible height. It is
        // kept below elementHeight so the frequency and value labels still fit in the column.
        val elementWidth = if (isLandscape) 64.dp else 29.dp
        val elementHeight = if (isLandscape) 1100.dp else 320.dp
        val sliderLength = if (isLandscape) 1050.dp else 260.dp
        
        // Bands may be wider than the screen, hence the scroll. In portrait, ten bands take 10 ×
        // 29dp plus 9 × 2dp of spacing, which is 308dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(elementHeight)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = if (isLandscape) Arrangement.SpaceEvenly else Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Reading the snapshot list during composition makes this row recompose when an
            // element changes. A band with no matching frequency falls back to 0 and is labelled
            // "0".
            bandLevels.forEachIndexed { index, level ->
                val freqHz = frequencies.getOrNull(index) ?: 0
                
                // Formatta la frequenza per mostrare 'k' per migliaia e rimuovere decimali inutili
                val freqStr = if (freqHz >= 1000) {
                    // Worked examples: 1000 gives "1k", 3600 gives "3.6k", and 14000 gives "14k".
                    // String.format without a locale uses the default one, so the decimal
                    // separator may be a comma.
                    if (freqHz % 1000 == 0) "${freqHz / 1000}k" else "${String.format("%.1f", freqHz / 1000f)}k"
                } else {
                    freqHz.toString()
                }
                
                Column(
                    modifier = Modifier
                        .width(elementWidth)
                        .fillMaxHeight(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = freqStr,
                        color = Color.Gray,
                        fontSize = 8.sp,
                        textAlign = TextAlign.Center
                    )
                    
                    // weight(1f) gives the slider box whatever column height is left after the two
                    // text labels.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .width(elementWidth),
                        contentAlignment = Alignment.Center
                    ) {
                        // Every intermediate drag value is forwarded, not just the final one when
                        // the drag is released.
                        Slider(
                            value = level,
                            onValueChange = { newValue ->
                                onBandLevelChanged(bandLevels, index, controller, newValue)
                            },
                            modifier = Modifier
                                .graphicsLayer {
                                    // Rotating a horizontal slider by 270° makes it vertical with
                                    // its minimum at the bottom. The rotation only affects
                                    // drawing, not the layout size.
                                    rotationZ = 270f
                                }
                                // Scambia larghezza e altezza per lo slider ruotato
                                .layout { measurable, _ ->
                                    val placeable = measurable.measure(
                                        Constraints(
                                            minWidth = 0,
                                            maxWidth = Constraints.Infinity,
                                            minHeight = 0,
                                            maxHeight = Constraints.Infinity
                                        )
                                    )
                                    // Unbounded constraints let the inner width(sliderLength)
                                    // apply at full length. Swapping width and height makes the
                                    // parent reserve the rotated footprint rather than the
                                    // horizontal one.
                                    layout(
                                        width = placeable.height, 
                                        height = placeable.width
                                    ) {
                                        // graphicsLayer rotates about the centre, so the slider is
                                        // shifted to share the centre of the swapped box. For a
                                        // 260 × 48 px slider the box is 48 × 260 px, giving x =
                                        // −130 + 24 = −106 and y = −24 + 130 = 106.
                                        placeable.placeRelative(
                                            x = -(placeable.width / 2) + (placeable.height / 2),
                                            y = -(placeable.height / 2) + (placeable.width / 2)
                                        )
                                    }
                                }
                                .width(sliderLength),
                            valueRange = minLevel..maxLevel,
                            colors = SliderDefaults.colors(
                                thumbColor = skin.accentColor,
                                activeTrackColor = skin.accentColor
                            )
                        )
                    }
                    
                    // Aggiungiamo il numero sotto lo slider
                    Text(
                        text = (level / 100).toInt().toString(),
                        color = skin.accentColor,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
