/*
 * Draws a stateless player panel from caller-supplied state: the current song, playback position
 * and duration, visualizer bar and peak heights, stream format details and the active skin's
 * colors. Seeking and the transport buttons act directly on the nullable MediaController through
 * calls such as seekOnBar, togglePlayPause and toggleShuffle. The folder, equalizer, audio, logo
 * and donate taps are handed back through callbacks. The caller must keep peakHeights at least as
 * long as barHeights, because each bar's index is used to look up its peak.
 */
package com.example.myapplicationgemini

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.session.MediaController

// Player panel: track info, time readout, visualizer bars, seek slider and transport buttons.
@Composable
fun WinampPlayerPanel(
    controller: MediaController?,
    playlist: List<Song>,
    barHeights: List<Dp>,
    peakHeights: List<Dp>,
    currentIndex: Int,
    currentPos: Long,
    duration: Long,
    isPlaying: Boolean,
    isShuffle: Boolean,
    skin: AppSkin,
    format: String,
    sampleRate: Int,
    bitrate: Int,
    bitDepth: Int,
    onAudioClick: () -> Unit,
    onEqClick: () -> Unit,
    onFolderClick: () -> Unit,
    onLogoClick: () -> Unit,
    onDonateClick: () -> Unit
) {
    // Integer division drops milliseconds, and minutes never roll over into hours, so 3,725,000 ms
    // becomes 3725 s, then 62 min 5 s, shown as "62:05".
    val formatDuration = { ms: Long ->
        val seconds = ms / 1000
        val minutes = seconds / 60
        val remainingSeconds = seconds % 60
        String.format("%02d:%02d", minutes, remainingSeconds)
    }
    Column {
        Column(Modifier.fillMaxWidth().background(skin.panelBackground, RoundedCornerShape(8.dp)).border(2.dp, skin.panelBorder, RoundedCornerShape(8.dp)).padding(12.dp)) {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // getOrNull shows the placeholder instead of throwing when currentIndex is
                    // outside the playlist, such as -1 or an index left over after the list
                    // shrank.
                    Text(playlist.getOrNull(currentIndex)?.title ?: "No track selected", color = skin.textColor, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(playlist.getOrNull(currentIndex)?.artist ?: "Unknown Artist", color = skin.subTextColor, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The whole technical line is hidden when the format is exactly "Unknown".
                    if (format != "Unknown") {
                        // Only the first space-separated word is kept, so "FLAC audio" shows as
                        // "FLAC".
                        val formatName = format.split(" ").firstOrNull() ?: ""
                        // Sample rate uses float division, so 44100 shows as "44.1kHz". Bitrate
                        // uses integer division, which truncates, so 128999 shows as "128kbps".
                        Text("$formatName | ${sampleRate / 1000f}kHz | ${bitDepth}bit | ${bitrate / 1000}kbps", color = skin.accentColor.copy(alpha = 0.7f), fontSize = 10.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = 2.dp))
                    }
                }
                Image(painterResource(id = R.drawable.logo), contentDescription = null, modifier = Modifier.size(60.dp).clickable { onLogoClick() }, contentScale = ContentScale.Fit)
            }
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Bottom) {
                Text(formatDuration(currentPos), color = skin.textColor, fontSize = 16.sp, modifier = Modifier.width(55.dp))
                // The fixed 70dp height is the full bar range, and the gradient below relies on
                // it. Weighted children split the width equally among the bars, with a 2dp gap
                // between each.
                Row(Modifier.height(70.dp).weight(1f).padding(horizontal = 8.dp), Arrangement.spacedBy(2.dp), Alignment.Bottom) {
                    val density = LocalDensity.current
                    barHeights.forEachIndexed { index, height ->
                        Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.BottomCenter) {
                            val baseColors = skin.winampGradient
                            // When playback is paused, the bars keep their colors but are faded to
                            // 30% alpha rather than hidden.
                            val drawColors = if (isPlaying) baseColors else baseColors.map { it.copy(alpha = 0.3f) }
                            // The gradient runs from (height − 70dp) to height, so it always spans
                            // a virtual 70dp column ending at the bar's base. A 20dp bar therefore
                            // shows only the bottom 20dp of the gradient, and a given color always
                            // sits at the same level across all bars.
                            Box(Modifier.fillMaxWidth().height(height).background(Brush.verticalGradient(colors = drawColors, startY = density.run { height.toPx() } - density.run { 70.dp.toPx() }, endY = density.run { height.toPx() }))) {
                                // scanLines is drawn over the bar's whole filled area, on top of
                                // the gradient.
                                Canvas(Modifier.fillMaxSize(), onDraw = { scanLines() })
                            }
                            // Direct indexing throws if peakHeights is shorter than barHeights.
                            val peak = peakHeights[index]
                            // The peak marker appears only when it is more than 2dp above the bar
                            // top, so it never overlaps the bar. For example, a 30dp bar with a
                            // 31dp peak shows no marker.
                            if (peak > height + 2.dp) {
                                // The box is bottom-aligned, so a negative offset of peak lifts
                                // the 2dp line until its lower edge is peak above the baseline.
                                Box(Modifier.fillMaxWidth().height(2.dp).offset(y = -peak).background(skin.accentColor.copy(alpha = 0.8f)))
                            }
                        }
                    }
                }
                Text(formatDuration(duration), color = skin.textColor, fontSize = 16.sp, textAlign = TextAlign.End, modifier = Modifier.width(55.dp))
            }
            Spacer(Modifier.height(12.dp))
            // A duration of zero or less, as when the length is not yet known, pins the slider at
            // 0. Otherwise the ratio is clamped, so 90,000 of 180,000 ms gives 0.5.
            val progressValue = if (duration > 0) (currentPos.toFloat() / duration.toFloat()).coerceIn(0f, 1f) else 0f
            // The slider fraction goes with the duration to seekOnBar on every drag change, not
            // just on release. The slider's position comes only from currentPos, so it moves only
            // as the caller supplies new positions.
            Slider(value = progressValue, onValueChange = { controller.seekOnBar(duration, it) }, colors = SliderDefaults.colors(thumbColor = skin.accentColor, activeTrackColor = skin.accentColor, inactiveTrackColor = skin.panelBorder))
        }
        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth().background(skin.panelBackground.copy(alpha = 0.5f), RoundedCornerShape(8.dp)).border(1.dp, skin.panelBorder, RoundedCornerShape(8.dp)).padding(8.dp), Arrangement.SpaceEvenly, Alignment.CenterVertically) {
            HardwareButton(Icons.Default.SkipPrevious, onClick = { controller.previousTrack() }, skin = skin)
            HardwareButton(Icons.Default.Stop, onClick = { controller.stopTrack() }, skin = skin)
            // The icon and the state passed to togglePlayPause both come from the isPlaying
            // parameter. They stay as they are until the caller recomposes with a new value.
            HardwareButton(if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow, onClick = { controller.togglePlayPause(isPlaying) }, skin = skin, width = 60.dp, height = 36.dp, tint = skin.accentColor)
            HardwareButton(Icons.Default.SkipNext, onClick = { controller.nextTrack() }, skin = skin)
            // The white or accent tint shows the current shuffle state, and that same state is
            // passed to toggleShuffle.
            HardwareButton(Icons.Default.Shuffle, onClick = { controller.toggleShuffle(isShuffle) }, skin = skin, tint = if (isShuffle) skin.accentColor else Color.White)
        }
        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.Top) {
            // One shared weighted modifier gives the three buttons equal widths and a fixed 45dp
            // height.
            val buttonModifier = Modifier.weight(1f).height(45.dp)
            // The small 8sp bold style is built once and passed to each button's content so that
            // all three labels match.
            val style = TextStyle(fontSize = 8.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
            Button(onClick = onFolderClick, modifier = buttonModifier, colors = ButtonDefaults.buttonColors(containerColor = skin.keyboardBackground), border = BorderStroke(1.dp, skin.panelBorder), shape = RoundedCornerShape(4.dp), contentPadding = PaddingValues(horizontal = 2.dp)) { foldersButtonContent(skin, style) }
            Button(onClick = onEqClick, modifier = buttonModifier, colors = ButtonDefaults.buttonColors(containerColor = skin.keyboardBackground), border = BorderStroke(1.dp, skin.panelBorder), shape = RoundedCornerShape(4.dp), contentPadding = PaddingValues(horizontal = 2.dp)) { equalizerButtonContent(skin, style) }
            Button(onClick = onAudioClick, modifier = buttonModifier, colors = ButtonDefaults.buttonColors(containerColor = skin.keyboardBackground), border = BorderStroke(1.dp, skin.panelBorder), shape = RoundedCornerShape(4.dp), contentPadding = PaddingValues(horizontal = 2.dp)) { audioButtonContent(skin, style) }
        }
        Spacer(Modifier.height(8.dp))
        // The donate button spans the full width and uses a faint accent fill and border, so it
        // stays less prominent than the controls above.
        Button(onClick = onDonateClick, modifier = Modifier.fillMaxWidth().height(40.dp), colors = ButtonDefaults.buttonColors(containerColor = skin.accentColor.copy(alpha = 0.1f)), border = BorderStroke(1.dp, skin.accentColor.copy(alpha = 0.3f)), shape = RoundedCornerShape(4.dp)) { beerButtonContent(skin) }
    }
}
