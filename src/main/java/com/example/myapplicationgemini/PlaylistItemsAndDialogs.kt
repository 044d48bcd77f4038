/*
 * Supplies Compose UI for a media player screen: the playlist rows for a lazy list, and two alert
 * dialogs. The rows bold the entry at currentIndex and send taps to the MediaController's seekTo.
 * The donate dialog opens a web link with an ACTION_VIEW intent and then closes itself. All
 * colours come from the AppSkin passed to each function.
 */
package com.example.myapplicationgemini

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.media3.session.MediaController

/**
 * Declared on LazyListScope so the rows can sit inside a caller's LazyColumn next to other items.
 * Numbers are shown one-based but seek zero-based: the third row reads "3." and seeks to index 2
 * at position 0. A null controller turns taps into no-ops, and a currentIndex that matches no row
 * bolds nothing.
 */
internal fun LazyListScope.winampPlaylistItems(
    playlist: List<Song>,
    controller: MediaController?,
    currentIndex: Int,
    skin: AppSkin
) {
    itemsIndexed(playlist) { index, item ->
        // Tapping an entry jumps playback to that position in the queue
        Text(
            text = "${index + 1}. ${item.title}",
            color = skin.accentColor,
            fontWeight = if (index == currentIndex) FontWeight.Bold else FontWeight.Normal,
            modifier = Modifier
                .fillMaxWidth()
                .clickable { controller?.seekTo(index, 0L) }
        )
    }
}

@Composable
fun DonateDialog(skin: AppSkin, onDismiss: () -> Unit) {
    // Read during composition because the onClick lambda below is not composable and cannot read
    // LocalContext itself.
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Postaw mi piwo / Buy me a beer", color = skin.accentColor) },
        text = { Text("Thanks for supporting the app!") },
        confirmButton = {
            Button(
                onClick = {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://donate.example/@sample-user"))
                    context.startActivity(intent)
                    onDismiss()
                },
                colors = ButtonDefaults.buttonColors(containerColor = skin.accentColor)
            ) {
                Text("DONATE")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("CLOSE", color = skin.accentColor)
            }
        },
        containerColor = skin.panelBackground
    )
}

@Composable
fun AudioSettingsDialog(
    skin: AppSkin,
    format: String,
    sampleRate: Int,
    bitrate: Int,
    bitDepth: Int,
    onDismiss: () -> Unit
) {
    // Arguments go to audioSettingsDialogText by position, with bitDepth before bitrate, which is
    // the reverse of this function's own parameter order.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Audiophile Info", color = skin.accentColor) },
        text = { audioSettingsDialogText(skin, format, sampleRate, bitDepth, bitrate) },
        confirmButton = { audioSettingsDialogConfirmButton(onDismiss, skin) },
        containerColor = skin.panelBackground
    )
}
