/*
 * Provides a scan-line overlay drawer, transport shortcuts for a Media3 MediaController,
 * icon-and-label contents for toolbar buttons, and the playlist panel. Every transport function is
 * an extension on a nullable controller, so each call does nothing while the controller is null.
 * The panel shows a position header and a divider above a lazy list whose rows come from
 * winampPlaylistItems.
 */
package com.example.myapplicationgemini

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.SportsBar
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.session.MediaController

// Black horizontal lines, 1 dp thick and 2 dp apart, drawn from the bottom up.
fun DrawScope.scanLines() { val strokeWidth = 1.dp.toPx(); var y = size.height; while (y > 0) { drawLine(Color.Black, Offset(0f, y), Offset(size.width, y), strokeWidth); y -= (strokeWidth + 2.dp.toPx()) } }
/**
 * Media3 decides whether this restarts the current item or moves to the previous one.
 */
fun MediaController?.previousTrack() { this?.seekToPrevious() }
/**
 * The choice rests on the caller's isPlaying flag, not on the controller's own state, so a stale
 * flag repeats the current state instead of flipping it.
 */
fun MediaController?.togglePlayPause(isPlaying: Boolean) { if (isPlaying) this?.pause() else this?.play() }
/**
 * Stop is done as a pause followed by a rewind to 0 ms, so the current item stays loaded and ready
 * to play again.
 */
fun MediaController?.stopTrack() { this?.pause(); this?.seekTo(0) }
fun MediaController?.nextTrack() { this?.seekToNext() }
/**
 * Sets the opposite of the passed flag, so isShuffle = false turns shuffle on.
 */
fun MediaController?.toggleShuffle(isShuffle: Boolean) { this?.shuffleModeEnabled = !isShuffle }
/**
 * The fraction scales the duration and is then truncated. For example, 200000 ms with 0.25 seeks
 * to 50000 ms. The fraction is not clamped here.
 */
fun MediaController?.seekOnBar(duration: Long, fraction: Float) { this?.seekTo((duration * fraction).toLong()) }
/**
 * This and the next two share one layout: a 14 dp accent-tinted icon, a 4 dp gap and a single-line
 * label.
 */
@Composable fun RowScope.foldersButtonContent(skin: AppSkin, btnTextStyle: TextStyle) { Icon(Icons.Default.Folder, null, Modifier.size(14.dp), tint = skin.accentColor); Spacer(Modifier.width(4.dp)); Text("FOLDERS", maxLines = 1, style = btnTextStyle) }
@Composable fun RowScope.audioButtonContent(skin: AppSkin, btnTextStyle: TextStyle) { Icon(Icons.Default.Audiotrack, null, Modifier.size(14.dp), tint = skin.accentColor); Spacer(Modifier.width(4.dp)); Text("AUDIO", maxLines = 1, style = btnTextStyle) }
@Composable fun RowScope.equalizerButtonContent(skin: AppSkin, btnTextStyle: TextStyle) { Icon(Icons.Default.GraphicEq, null, Modifier.size(14.dp), tint = skin.accentColor); Spacer(Modifier.width(4.dp)); Text("EQUALIZER", maxLines = 1, style = btnTextStyle) }
/**
 * Uses a larger 16 dp icon and an 8 dp gap, with its own 10 sp bold accent text in place of
 * btnTextStyle.
 */
@Composable fun RowScope.beerButtonContent(skin: AppSkin) { Icon(Icons.Default.SportsBar, null, Modifier.size(16.dp), tint = skin.accentColor); Spacer(Modifier.width(8.dp)); Text("POSTAW MI PIWO / BUY ME A BEER", fontSize = 10.sp, fontWeight = FontWeight.Bold, color = skin.accentColor) }

// ==========================================
// GŁÓWNA LISTA / PLAYLISTA (WinampPlaylist) - ŁAGODNE STYLE
// ==========================================
@Composable
fun WinampPlaylistPanel(
    playlist: List<Song>,
    currentIndex: Int,
    skin: AppSkin,
    controller: MediaController?,
    modifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState()
) {
    // Converts the zero-based index to one-based for display, so index 2 of 5 songs reads "3 / 5".
    // An empty playlist shows 0 whatever the index.
    val currentItemNum = if (playlist.isEmpty()) 0 else currentIndex + 1
    Column(modifier) {
        Text(text = "PLAYLIST [ $currentItemNum / ${playlist.size} ]", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = skin.subTextColor, modifier = Modifier.padding(start = 4.dp))
        HorizontalDivider(color = skin.panelBorder, modifier = Modifier.padding(vertical = 4.dp))
        // The clip keeps scrolled rows inside the rounded corners. The state can be hoisted by
        // callers that want to scroll the list themselves.
        LazyColumn(state = state, modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(4.dp))) {
            winampPlaylistItems(playlist, controller, currentIndex, skin)
        }
    }
}
