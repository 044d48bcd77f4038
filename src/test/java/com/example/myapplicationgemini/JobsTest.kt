/*
 * Exercises the app end to end through AppHarness, as a user would. Each test writes the songs it
 * needs, launches MainActivity with a bound PlaybackService, then taps text or indexed controls
 * and checks both the player and the screen. State that must survive a restart, such as the skin,
 * equalizer levels, volume and last position, is checked by calling stop and launch again within
 * one test. Two private helpers reach inside the app: songs calls the activity's private loadSongs
 * by reflection, and barsArea reads screenshot pixels between the two time readouts.
 */
package com.example.myapplicationgemini

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowVisualizer

/** One test for each job of the app, run through MainActivity as a user would. */
@RunWith(RobolectricTestRunner::class)
class JobsTest : AppHarness() {
    @Test
    fun job1_splashThenCrossfadeToThePlayer() {
        // With autoAdvance off, the clock moves only on advanceTimeBy. This lets the test look at
        // 3500 ms and again at 5000 ms.
        rule.mainClock.autoAdvance = false
        launch(pastSplash = false)
        rule.mainClock.advanceTimeBy(3_500)
        assertTrue(shown("loading..."))
        assertFalse(shown("PLAYLIST", substring = true))
        rule.mainClock.advanceTimeBy(1_500)
        // No songs were written, so the header shows 0 of 0.
        assertTrue(shown("PLAYLIST [ 0 / 0 ]"))
        assertFalse(shown("loading..."))
    }

    @Test
    fun job2_readsTheDevicesSongs() {
        // A 125.9-second song is expected as "02:05", so the seconds are truncated, not rounded.
        song("Rock/alpha", 125.9)
        launch()
        chooseFolders("Rock")
        assertTrue(shown("alpha"))
        assertTrue(shown("<unknown>"))
        // The folder is the parent directory name, and a generated WAV's artist is expected as
        // "<unknown>".
        assertEquals(Song("alpha", "<unknown>", "02:05", songs().single().uri, "Rock"), songs().single())
        // Puts PathlessFirstRow under the MediaStore authority, so later queries go to it. Its row
        // without a path must come back with folder "Unknown".
        Robolectric.setupContentProvider(PathlessFirstRow::class.java, MediaStore.AUTHORITY)
        assertEquals(listOf("Unknown", "Rock"), songs().map { it.folder })
    }

    /** A media library whose first row has no file path, as the system's may have. */
    class PathlessFirstRow : ContentProvider() {
        override fun onCreate() = true
        /**
         * Both rows have five values with the path last. MatrixCursor rejects a row whose length
         * differs from the projection, so this fits only a five-column projection.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(projection).apply { addRow(arrayOf(1L, "a", "b", 0L, null)); addRow(arrayOf(2L, "c", "d", 0L, "/m/Rock/c.wav")) }
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun job3_foldersPickerQueuesTheChosenFolders() {
        song("Rock/alpha"); song("Rock/beta"); song("Jazz/gamma"); song("Blues/delta")
        launch()
        click("FOLDERS")
        // Top edges rising from Blues to Rock show the picker lists folders alphabetically.
        val (blues, jazz, rock) = listOf("Blues", "Jazz", "Rock").map { bounds(it).top }
        assertTrue(blues < jazz && jazz < rock)
        click("Jazz"); click("Rock"); click("Confirm")
        // Maps each queued mediaId back to a title through loadSongs. Jazz's song is expected
        // first, then Rock's alpha and beta.
        assertEquals(listOf("gamma", "alpha", "beta"), (0 until player.mediaItemCount).map { i -> songs().first { it.uri == player.getMediaItemAt(i).mediaId }.title })
        assertTrue(shown("PLAYLIST [ 1 / 3 ]"))
        // Cancel must leave the three queued items as they were and close the picker.
        click("FOLDERS"); click("Jazz"); click("Cancel")
        assertEquals(3, player.mediaItemCount)
        assertFalse(shown("Select Folders"))
    }

    @Test
    fun job4_playlistPlaysTheTappedRowAndFollowsTheCurrentSong() {
        (1..30).forEach { song("Many/s%02d".format(it), 0.5) }
        launch()
        chooseFolders("Many")
        rule.onNodeWithText("PLAYLIST [ 1 / 30 ]").assertIsDisplayed()
        click("3. s03")
        until("third song") { player.currentMediaItemIndex == 2 }
        until("header") { shown("PLAYLIST [ 3 / 30 ]") }
        // Seeking the player directly, outside the UI, must still scroll row 28 into view.
        // runCatching turns each failed assertion into another wait.
        player.seekTo(27, 0)
        until("scrolled") { runCatching { rule.onNodeWithText("28. s28").assertIsDisplayed() }.isSuccess }
    }

    @Test
    fun job5_transportButtonsDriveThePlayerAndTheDisplayFollows() {
        song("Rock/alpha", 40.0); song("Rock/beta", 3.0)
        launch()
        chooseFolders("Rock")
        playing(true)
        until("position") { player.currentPosition > 1_000 }
        playing(false)
        settle(1_000)
        // The elapsed readout must equal the paused position truncated to whole seconds, and the
        // total must show alpha's 40 seconds.
        assertTrue(shown("00:%02d".format(player.currentPosition / 1000)))
        assertTrue(shown("00:40"))
        assertTrue(shown("alpha"))
        control(NEXT)
        // The total readout changing to beta's "00:03" shows the display follows the new item.
        until("next song") { player.currentMediaItemIndex == 1 && shown("beta") && shown("00:03") }
        control(PREVIOUS)
        until("previous song") { player.currentMediaItemIndex == 0 }
        control(SHUFFLE)
        until("shuffle") { player.shuffleModeEnabled }
        // With no dialog open, index 0 is the seek slider. 0.5 of a 40-second track is about 20000
        // ms, checked within one second either way.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        until("seek") { player.currentPosition in 19_000..21_000 }
        playing(true)
        control(STOP)
        // STOP must pause and rewind while keeping both items queued.
        until("stopped") { !player.playWhenReady && player.currentPosition < 300 && player.mediaItemCount == 2 }
    }

    @Test
    fun job6_serviceKeepsTheEqualizerAndStopsWhenSwipedAwayPaused() {
        launch()
        // Band 2 set to -450 must be stored as band_2 and read back by GET_EQ_DATA at index 2.
        command("SET_BAND_LEVEL", android.os.Bundle().apply { putInt("band", 2); putInt("level", -450) })
        assertEquals(-450, audioPrefs.getInt("band_2", 0))
        val eq = command("GET_EQ_DATA")
        assertEquals(-450, eq.getIntArray("levels")!![2])
        assertEquals(listOf(45, 90, 185, 370, 750, 1500, 3000, 6000, 11000, 14000), eq.getIntArray("frequencies")!!.toList())
        assertTrue(eq.getInt("audioSessionId") != 0)
        // Removing the task with nothing playing must make the service stop itself.
        service.onTaskRemoved(null)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun job7_equalizerBandsAndVolumeAreAppliedAndComeBack() {
        launch()
        click("EQUALIZER")
        listOf("Volume", "45", "90", "185", "370", "750", "1.5k", "3k", "6k", "11k", "14k").forEach { assertTrue(it, shown(it)) }
        // Index 0 is the volume slider, so index 6 is the sixth band, saved as band_5; level 600
        // is expected to show as "6".
        dialogSlider(6, 600f)
        until("band saved") { audioPrefs.getInt("band_5", 0) == 600 }
        assertTrue(shown("6"))
        dialogSlider(0, 0.25f)
        until("volume saved") { audioPrefs.getFloat("volume", 0f) == 0.25f }
        click("Close Equalizer")
        assertFalse(shown("Volume"))
        // Restarts to check that the volume and band level are restored from the saved
        // preferences.
        stop()
        launch()
        assertEquals(0.25f, player.volume)
        click("EQUALIZER")
        assertTrue(shown("6"))
        assertEquals(600, command("GET_EQ_DATA").getIntArray("levels")!![5])
    }

    @Test
    fun job8_audioInfoLineAndDialogShowThePlayingFormat() {
        song("Rock/alpha")
        launch()
        chooseFolders("Rock")
        playing(true)
        // The panel takes the first word of "Digital Audio". 44100 Hz shows as 44.1kHz and 44100 ×
        // 16 × 2 = 1411200 bps truncates to 1411kbps.
        until("format line") { shown("Digital | 44.1kHz | 16bit | 1411kbps") }
        click("AUDIO")
        listOf("Format: Digital Audio", "Sample Rate: 44100 Hz", "Bit Depth: 16-bit", "Bitrate: 1411 kbps").forEach { assertTrue(it, shown(it)) }
        click("CLOSE")
        assertFalse(shown("Audio Pipeline State"))
    }

    @Test
    fun job9_visualizerDrawsTheFftAndDimsWhilePaused() {
        song("Rock/alpha", 30.0)
        launch()
        chooseFolders("Rock")
        playing(true)
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it }
        until("visualizer") { activity.visualizer != null }
        val silent = barsArea()
        val shadow = Shadow.extract<ShadowVisualizer>(activity.visualizer)
        // The source fills each FFT with 90, and triggerDataCapture delivers it, so the bar pixels
        // must differ from the silent capture.
        shadow.setSource(object : ShadowVisualizer.VisualizerSource {
            override fun getSamplingRate() = 44_100_000
            override fun getFft(fft: ByteArray): Int { fft.fill(90); return 0 }
        })
        shadow.triggerDataCapture()
        settle(500)
        val loud = barsArea()
        assertFalse(silent.contentEquals(loud))
        // Pausing dims the bars to 30% alpha, so the pixels must change again.
        playing(false)
        settle(1_000)
        assertFalse(loud.contentEquals(barsArea()))
        stop()
        // After stop, reading enabled on the visualizer must throw.
        assertThrows(IllegalStateException::class.java) { activity.visualizer!!.enabled }
    }

    @Test
    fun job10_skinPickerRecoloursAndTheSkinComesBack() {
        launch()
        // Pixel (3, 3) is checked for the default skin, for the chosen skin, and again after a
        // relaunch. last_skin holds the chosen skin's name.
        assertEquals(Color.rgb(0x08, 0x08, 0x08), screenshot().getPixel(3, 3))
        control(LOGO)
        assertTrue(shown("Select Skin"))
        AllSkins.forEach { assertTrue(it.name, shown(it.name)) }
        assertEquals(6, rule.onAllNodes(androidx.compose.ui.test.hasText("AI Gemini")).fetchSemanticsNodes().size)
        click("Wściekły Poranek")
        assertEquals("Wściekły Poranek", prefs.getString("last_skin", null))
        assertEquals(Color.rgb(0x05, 0x1A, 0x05), screenshot().getPixel(3, 3))
        stop()
        launch()
        assertEquals(Color.rgb(0x05, 0x1A, 0x05), screenshot().getPixel(3, 3))
    }

    @Test
    fun job11_donateOpensTheLinkOrJustCloses() {
        launch()
        // CLOSE must dismiss the dialog without starting any activity. DONATE must start an
        // ACTION_VIEW intent and also close the dialog.
        click("POSTAW MI PIWO / BUY ME A BEER")
        click("CLOSE")
        assertFalse(shown("Thanks for supporting the app!"))
        assertEquals(null, shadowOf(app).nextStartedActivity)
        click("POSTAW MI PIWO / BUY ME A BEER")
        click("DONATE")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("http://donate.example/@sample-user", intent.dataString)
        assertFalse(shown("Thanks for supporting the app!"))
    }

    @Test
    fun job12_sessionComesBackOnTheNextStart() {
        song("Rock/alpha", 3.0); song("Rock/beta", 20.0); song("Jazz/gamma")
        launch()
        chooseFolders("Rock")
        click("2. beta")
        playing(true)
        until("position") { player.currentPosition > 2_000 }
        playing(false)
        // The six-second settle after pausing gives the app time to save last_pos before the
        // restart.
        settle(6_000)
        val saved = prefs.getLong("last_pos", 0)
        assertTrue(saved > 2_000)
        stop()
        launch()
        until("restored") { shown("PLAYLIST [ 2 / 2 ]") }
        assertEquals(2, player.mediaItemCount)
        assertTrue(shown("beta"))
        // After relaunch, the queue, the current item and the position must come back, the
        // position within 300 ms.
        assertEquals(saved.toDouble(), player.currentPosition.toDouble(), 300.0)
    }

    @Test
    fun job13_landscapePutsThePlaylistBesideThePlayer() {
        // Switches to landscape before launch. The playlist must then sit right of the FOLDERS
        // button, and the equalizer uses the short "Vol:" label.
        RuntimeEnvironment.setQualifiers("+land")
        launch()
        assertTrue(bounds("PLAYLIST [ 0 / 0 ]").left > bounds("FOLDERS").right)
        click("EQUALIZER")
        assertTrue(shown("Vol:"))
        assertFalse(shown("Volume"))
    }

    @Suppress("UNCHECKED_CAST")
    private fun songs(): List<Song> {
        lateinit var songs: List<Song>
        // Calls the private loadSongs by name through reflection, on the main thread via
        // onActivity.
        scenario.onActivity { songs = MainActivity::class.java.getDeclaredMethod("loadSongs").apply { isAccessible = true }.invoke(it) as List<Song> }
        return songs
    }

    /** The pixels between the elapsed and total times, where the visualizer's bars stand. */
    private fun barsArea(): IntArray {
        // Takes the first two nodes containing ":" as the elapsed and total readouts, so any other
        // text with a colon on screen would shift them.
        val times = rule.onAllNodes(androidx.compose.ui.test.hasText(":", substring = true)).fetchSemanticsNodes().map { it.boundsInRoot }
        val left = times[0].right.toInt(); val right = times[1].left.toInt(); val bottom = times[1].bottom.toInt()
        // The strip is 70 dp tall, the height of the bar row. For example, density 2.0 gives 140
        // px above the total's bottom.
        val top = bottom - (70 * rule.density.density).toInt()
        val pixels = IntArray((right - left) * (bottom - top))
        screenshot().getPixels(pixels, 0, right - left, left, top, right - left, bottom - top)
        return pixels
    }
}
