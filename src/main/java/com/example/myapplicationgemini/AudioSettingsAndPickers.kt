/*
 * Compose pieces for three dialogs: the audio settings body and its close button, a skin chooser
 * and a folder chooser. The audio pieces only render values passed in. SkinPicker lists every
 * entry of AllSkins and reports a tap through onSkinSelected. FolderPicker builds a sorted folder
 * list from the songs and keeps a working selection in a state list. It hands that list to the
 * helper composables for its confirm button and folder list, so edits made in the list reach the
 * confirm action.
 */
package com.example.myapplicationgemini

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Body of the audio settings dialog: current decoder state of the playing track.
@Composable
internal fun audioSettingsDialogText(
    skin: AppSkin,
    format: String,
    sampleRate: Int,
    bitDepth: Int,
    bitrate: Int
) {
    Column {
        Text("Audio Pipeline State", color = skin.accentColor, fontWeight = FontWeight.Bold)
        Text("Format: $format", color = Color.Gray, fontSize = 12.sp)
        // Zero or negative values show "Unknown". The same rule applies to bit depth and bitrate
        // below.
        Text("Sample Rate: ${if (sampleRate > 0) "$sampleRate Hz" else "Unknown"}", color = Color.Gray, fontSize = 12.sp)
        Text("Bit Depth: ${if (bitDepth > 0) "$bitDepth-bit" else "Unknown"}", color = Color.Gray, fontSize = 12.sp)
        // Bitrate is taken in bits per second and reduced by integer division, so 320000 shows
        // "320 kbps" and 128999 shows "128 kbps".
        Text("Bitrate: ${if (bitrate > 0) "${bitrate / 1000} kbps" else "Unknown"}", color = Color.Gray, fontSize = 12.sp)
        Spacer(Modifier.height(16.dp))
        // A fixed two-line note in a smaller font, with the heading in the skin's secondary text
        // colour.
        Text("Zasada Hi-Fi:", color = skin.subTextColor, fontSize = 10.sp)
        Text(
            "Brak sztucznych efekt\u00f3w i wzmocnie\u0144 dla zachowania czysto\u015bci brzmienia.",
            color = Color.Gray,
            fontSize = 10.sp
        )
    }
}

@Composable
internal fun audioSettingsDialogConfirmButton(onDismiss: () -> Unit, skin: AppSkin) {
    // Closing only invokes onDismiss, and the caller decides whether the dialog leaves the screen.
    TextButton(onClick = onDismiss) { Text("CLOSE", color = skin.accentColor) }
}

@Composable
fun SkinPicker(
    currentSkin: AppSkin,
    onSkinSelected: (AppSkin) -> Unit,
    onDismiss: () -> Unit
) {
    // Title, button and background use fixed colours rather than currentSkin's, so the chooser
    // looks the same whichever skin is active.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text("Select Skin", color = Color.Cyan, fontWeight = FontWeight.Bold)
        },
        text = {
            LazyColumn {
                // The index is ignored. The selection mark depends on AppSkin's == against
                // currentSkin.
                itemsIndexed(AllSkins) { _, skin ->
                    val isSelected = skin == currentSkin
                    // A tap anywhere on the row reports the skin, but the dialog does not close
                    // itself; only onDismiss paths close it.
                    Surface(
                        color =
                            if (isSelected) Color.DarkGray
                            else Color.Transparent,
                        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp).clickable { onSkinSelected(skin) },
                        shape = RoundedCornerShape(8.dp)
                    ) {
                        Row(
                            modifier = Modifier.padding(16.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // A swatch circle filled with the skin's accent colour, with a black
                            // check drawn over it for the current skin.
                            Box(
                                modifier = Modifier.size(24.dp).clip(CircleShape).background(skin.accentColor),
                                contentAlignment = Alignment.Center
                            ) {
                                if (isSelected) {
                                    Icon(Icons.Default.Check, contentDescription = null, tint = Color.Black, modifier = Modifier.size(16.dp))
                                }
                            }
                            Spacer(Modifier.width(16.dp))
                            Column {
                                // Each row is drawn in that skin's own text colour, with the
                                // description at 70% alpha, so the entry previews its look.
                                Text(skin.name, color = skin.textColor, fontWeight = FontWeight.Bold)
                                Text(skin.description, color = skin.textColor.copy(alpha = 0.7f), fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("CLOSE", color = Color.Cyan) }
        },
        containerColor = ClassicSkin.panelBackground
    )
}

@Composable
fun FolderPicker(
    allSongs: List<Song>,
    selectedFolders: Set<String>,
    skin: AppSkin,
    onConfirm: (Set<String>, List<Song>) -> Unit,
    onDismiss: () -> Unit
) {
    // Folder names are de-duplicated and sorted, e.g. songs in "B", "A", "B" give ["A", "B"]. With
    // no songs the list is empty.
    val folders = allSongs.map { it.folder }.distinct().sorted()
    // Working copy of the selection, edited until the user confirms.
    val tempSelected = remember { mutableStateListOf<String>().apply { addAll(selectedFolders) } }

    // The same tempSelected list goes to both the confirm button and the folder list, so toggles
    // made in the list are what confirm sees. remember has no keys, so the copy of selectedFolders
    // is taken only once while the dialog stays composed.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            folderPickerConfirmButton(onConfirm, allSongs, skin, tempSelected)
        },
        dismissButton = {
            folderPickerDismissButton(onDismiss, skin)
        },
        title = {
            folderPickerTitle(skin)
        },
        text = {
            folderPickerList(folders, skin, tempSelected)
        },
        containerColor = skin.panelBackground
    )
}
