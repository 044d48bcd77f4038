/*
 * Composables for a folder picker dialog and an audio settings dialog. The picker pieces (title,
 * scrollable list, confirm and cancel buttons) all work on one caller-owned SnapshotStateList of
 * folder names. The list edits it as rows are tapped, and confirm reads it to choose songs. The
 * equalizer dialog puts its body in EqualizerDialogContent and, in landscape, adds a volume slider
 * to the title row.
 */
package com.example.myapplicationgemini

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.media3.session.MediaController

@Composable
fun folderPickerConfirmButton(
    onConfirm: (Set<String>, List<Song>) -> Unit,
    allSongs: List<Song>,
    skin: AppSkin,
    tempSelected: SnapshotStateList<String>
) {
    // Example: with tempSelected ["A","B"] and songs in folders A and C, confirm receives
    // {"A","B"} and only the A song; each song's folder is checked against the whole list.
    Button(
        onClick = {
            // Hand back the chosen folders together with every song that lives in one of them
            onConfirm(tempSelected.toSet(), allSongs.filter { tempSelected.contains(it.folder) })
        },
        colors = ButtonDefaults.buttonColors(containerColor = skin.accentColor)
    ) {
        Text("Confirm")
    }
}

@Composable
fun folderPickerDismissButton(onDismiss: () -> Unit, skin: AppSkin) {
    // Only calls onDismiss; tempSelected is left as it is, so the caller decides whether to
    // discard those edits.
    TextButton(onClick = onDismiss) {
        Text("Cancel", color = skin.accentColor)
    }
}

@Composable
fun folderPickerTitle(skin: AppSkin) {
    Text("Select Folders", color = skin.accentColor)
}

@Composable
fun folderPickerList(folders: List<String>, skin: AppSkin, tempSelected: SnapshotStateList<String>) {
    // The fixed 300.dp height keeps long folder lists scrolling inside this box instead of
    // stretching the dialog.
    LazyColumn(modifier = Modifier.height(300.dp)) {
        itemsIndexed(folders) { _, folder ->
            val isSelected = tempSelected.contains(folder)
            // The background and click come before the inner 8.dp padding, so the highlight and
            // touch area cover the padded row; the 1.dp outer padding leaves a gap between rows.
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 1.dp)
                    .background(if (isSelected) skin.accentColor.copy(alpha = 0.1f) else Color.Transparent)
                    .clickable {
                        // Adding only when absent keeps the list free of duplicates, provided
                        // nothing else appends to it.
                        if (isSelected) tempSelected.remove(folder) else tempSelected.add(folder)
                    }.padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Checkbox(
                    checked = isSelected, 
                    onCheckedChange = null,
                    colors = CheckboxDefaults.colors(
                        checkedColor = skin.accentColor,
                        checkmarkColor = Color.Unspecified
                    )
                )
                Spacer(Modifier.width(8.dp))
                Text(folder, color = if (isSelected) Color.White else Color.Gray, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

@Composable
fun EqualizerDialog(
    controller: MediaController?,
    bandLevels: SnapshotStateList<Float>,
    frequencies: List<Int>,
    minLevel: Float,
    maxLevel: Float,
    volume: Float,
    skin: AppSkin,
    onVolumeChange: (Float) -> Unit,
    onDismiss: () -> Unit
) {
    val config = LocalConfiguration.current
    val isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE

    // usePlatformDefaultWidth = false lets the fillMaxWidth fraction widen the dialog past the
    // platform default width.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { EqualizerCloseButton(onDismiss, skin) },
        modifier = Modifier.fillMaxWidth(if (isLandscape) 0.99f else 0.98f),
        title = { 
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Audio Settings", modifier = Modifier.weight(1f), color = skin.accentColor)
                if (isLandscape) {
                    Text("Vol:", color = Color.White, fontSize = 12.sp, modifier = Modifier.padding(end = 8.dp))
                    // The slider shows the hoisted volume, so the thumb moves only if the caller
                    // feeds the new value from onVolumeChange back in. In portrait this slider is
                    // omitted from the title row.
                    Slider(
                        value = volume, 
                        onValueChange = onVolumeChange, 
                        modifier = Modifier.width(120.dp),
                        valueRange = 0f..1f,
                        colors = SliderDefaults.colors(
                            thumbColor = skin.accentColor,
                            activeTrackColor = skin.accentColor
                        )
                    )
                }
            }
        },
        text = {
            EqualizerDialogContent(isLandscape, volume, onVolumeChange, skin, bandLevels, frequencies, minLevel, maxLevel, controller)
        },
                containerColor = skin.panelBackground, // Set the entire dialog panel color (title, body, and buttons)
        properties = DialogProperties(usePlatformDefaultWidth = false)
    )
}
