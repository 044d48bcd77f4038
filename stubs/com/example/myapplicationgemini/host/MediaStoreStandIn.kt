// Stand-in for the Android system's media library (MediaStore, authority "media"), which Robolectric
// does not have. It answers MediaStore.Audio.Media queries from the audio files under the folder
// named by the setting music.dir (one row per file that javax.sound can read, every value computed
// from the file itself) and opens those files for reading, as the system's provider does.
package com.example.myapplicationgemini.host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Audio.Media
import java.io.File
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioSystem

class MediaStoreStandIn : ContentProvider() {
    /** Each audio file under music.dir with its header, in path order; the row id is the position plus one. */
    private val files: List<Pair<File, AudioFileFormat>>
        get() = File(System.getProperty("music.dir") ?: ".").walkTopDown()
            .filter { it.isFile }.sortedBy { it.path }
            .mapNotNull { file -> runCatching { file to AudioSystem.getAudioFileFormat(file) }.getOrNull() }.toList()

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val columns = projection ?: arrayOf(Media._ID, Media.TITLE, Media.ARTIST, Media.DURATION, Media.DATA)
        val cursor = MatrixCursor(columns)
        files.forEachIndexed { i, (file, format) ->
            cursor.addRow(columns.map { column ->
                when (column) {
                    Media._ID -> i + 1L
                    Media.TITLE -> file.nameWithoutExtension
                    // A file that carries no artist tag is shown as <unknown>, as Android does.
                    Media.ARTIST -> "<unknown>"
                    Media.DURATION -> (format.frameLength * 1000L / format.format.frameRate).toLong()
                    Media.DATA -> file.path
                    else -> null
                }
            })
        }
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files[ContentUris.parseId(uri).toInt() - 1].first, ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri) = "audio/x-wav"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
