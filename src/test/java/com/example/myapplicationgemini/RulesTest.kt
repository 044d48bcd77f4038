/*
 * Checks the rules and error paths of MainActivity, PlaybackService and the top-level session and
 * screen functions under Robolectric. Each test builds its state through the inherited AppHarness
 * helpers, such as song, launch, command, chooseFolders, settle and click. It then checks
 * preferences, player state or the texts and pixels on screen. The visualizer test drives frames
 * by hand through a ShadowVisualizer source, and the session test runs one pass of sessionSaveLoop
 * inside runTest.
 */
package com.example.myapplicationgemini

import android.Manifest
import android.content.ComponentName
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.media3.session.MediaController
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowVisualizer

/** The rules and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest : AppHarness() {
    /**
     * onActivity runs its block before returning, so the lateinit is always set when it is read.
     */
    private fun activity(): MainActivity { lateinit var a: MainActivity; scenario.onActivity { a = it }; return a }

    @Test
    fun visualizerTurnsFftBinsIntoBarsThatFallAndPeaksThatHoldThenSink() {
        launch()
        val bars = mutableStateListOf<Dp>(*Array(20) { 0.dp })
        val peaks = mutableStateListOf<Dp>(*Array(20) { 0.dp })
        activity().setupVisualizer(7, bars, peaks)
        var bins = mapOf<Int, Int>()
        // The shadow's source replaces real audio, and each triggerDataCapture then hands the
        // visualizer the bytes that getFft writes.
        val shadow = Shadow.extract<ShadowVisualizer>(activity().visualizer)
        shadow.setSource(object : ShadowVisualizer.VisualizerSource {
            // Visualizer reports its sampling rate in milliHertz, so this is 44.1 kHz.
            override fun getSamplingRate() = 44_100_000
            // Only the real slot 2*bin of each listed bin gets its value, and every other byte
            // stays zero.
            override fun getFft(fft: ByteArray): Int { fft.fill(0); bins.forEach { (bin, v) -> fft[2 * bin] = v.toByte() }; return 0 }
        })
        // Each call is one captured frame, and frame() with no pairs is a silent frame.
        fun frame(vararg energy: Pair<Int, Int>) { bins = energy.toMap(); shadow.triggerDataCapture() }
        // Bars 0-4 read bins 1-5 alone; bar 5 starts at bin 6; bin 400 (about 17 kHz) is in the last band only.
        frame(3 to 100, 6 to 100, 400 to 100)
        // Bin 3 at energy 100 gives log10(18) ≈ 1.255, times 20 ≈ 25.1, times 1.8 ≈ 45.2 dp.
        val high = 1.8f * 20f * kotlin.math.log10(100f * 0.18f)
        assertEquals(high, bars[2].value, 0.01f)
        // Bars whose bins carry no energy sit at the 4 dp floor, including bars 17 and 18 just
        // below the band that holds bin 400.
        listOf(0, 1, 3, 4, 6, 17, 18).forEach { assertEquals("bar $it", 4f, bars[it].value, 0.01f) }
        assertTrue(bars[5].value > 4f && bars[19].value > 4f)
        frame()
        // One silent frame drops the bar to 86% of its height, so 45.2 becomes about 38.9.
        assertEquals(high * 0.86f, bars[2].value, 0.01f)
        repeat(9) { frame() }
        // After ten silent frames (one plus nine), the peak still holds its first height.
        assertEquals(high, peaks[2].value, 0.01f)
        frame()
        // On the eleventh silent frame the peak starts sinking by 3%, so 45.2 becomes about 43.8.
        assertEquals(high * 0.97f, peaks[2].value, 0.01f)
        assertEquals(4f, peaks[0].value, 0.01f)
    }

    @Test
    fun serviceIgnoresBadBandsReportsNoFormatUntilATrackAndStopsOnlyWhenIdle() {
        song("Rock/alpha", 30.0)
        launch()
        // Bands 10 and -1 fall outside the ten levels that GET_EQ_DATA returns, so neither is
        // applied nor saved as a band_ key.
        command("SET_BAND_LEVEL", Bundle().apply { putInt("band", 10); putInt("level", 900) })
        command("SET_BAND_LEVEL", Bundle().apply { putInt("band", -1); putInt("level", 900) })
        val eq = command("GET_EQ_DATA")
        assertEquals(List(10) { 0 }, eq.getIntArray("levels")!!.toList())
        assertFalse(audioPrefs.all.keys.any { it.startsWith("band_") })
        // With no track loaded, the reply carries no format, sample rate or bit depth keys.
        assertFalse(eq.containsKey("format") || eq.containsKey("sampleRate") || eq.containsKey("bitDepth"))
        chooseFolders("Rock")
        playing(true)
        // While the player is playing, removing the task leaves the service running.
        service.onTaskRemoved(null)
        assertFalse(shadowOf(service).isStoppedBySelf)
        playing(false)
        service.onTaskRemoved(null)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun restoreFallsBackToTheFirstSongAndNeedsSongsAndAController() {
        song("Rock/alpha", 10.0); song("Rock/beta")
        // The saved uri names id 99, which matches neither song, so restore falls back to the
        // first song.
        prefs.edit().putStringSet("selected_folders", setOf("Rock")).putString("last_uri", "content://media/external/audio/media/99")
            .putLong("last_pos", 4_000).commit()
        launch()
        until("restored") { shown("PLAYLIST [ 1 / 2 ]") }
        settle()
        // The saved 4 000 ms position is not applied to the fallback song.
        assertEquals(0L, player.currentPosition)
        val controller = activity().controllerFuture!!.get()
        val restored = mutableStateOf(false)
        val playlist = mutableStateOf<List<Song>>(emptyList())
        val song = Song("alpha", "<unknown>", "00:10", "content://media/external/audio/media/1", "Rock")
        // Restore returns without effect when the song list is empty or the controller is null, so
        // restored stays false and the playlist stays empty.
        restoreSession(prefs, mutableStateOf(emptyList()), mutableStateOf(controller), restored, mutableStateOf(emptySet()), playlist)
        restoreSession(prefs, mutableStateOf(listOf(song)), mutableStateOf(null), restored, mutableStateOf(emptySet()), playlist)
        assertFalse(restored.value)
        assertEquals(emptyList<Song>(), playlist.value)
    }

    @Test
    fun nothingSavedQueuesNothingButTheSessionIsSavedOnceFoldersAreChosen() {
        song("Rock/alpha")
        launch()
        assertEquals(0, player.mediaItemCount)
        // With no folders chosen, six seconds of running save nothing.
        settle(6_000)
        assertFalse(prefs.contains("selected_folders"))
        chooseFolders("Rock")
        settle(6_000)
        assertEquals(setOf("Rock"), prefs.getStringSet("selected_folders", null))
        // Once folders exist, the save loop also writes the current skin's name.
        assertEquals("Klasyczny Grafit", prefs.getString("last_skin", null))
    }

    @Test
    fun sessionSaveWaitsForTheRestoreAndFoldersAndSavesAnEmptyUriOutsideThePlaylist() = runTest {
        launch()
        val controller = mutableStateOf<MediaController?>(activity().controllerFuture!!.get())
        val song = Song("alpha", "<unknown>", "00:03", "content://media/external/audio/media/1", "Rock")
        // runCurrent runs the loop up to its first suspension, so one save pass happens before the
        // job is cancelled.
        fun save(restored: Boolean, folders: Set<String>, index: Int) {
            val job = launch {
                sessionSaveLoop(prefs, mutableStateOf(restored), controller, mutableStateOf(folders), mutableStateOf(listOf(song)),
                    mutableIntStateOf(index), mutableLongStateOf(1_234), mutableStateOf(ClassicSkin))
            }
            runCurrent(); job.cancel()
        }
        // Before restore finishes, or with no folders, nothing is written.
        save(false, setOf("Rock"), 0)
        save(true, emptySet(), 0)
        assertFalse(prefs.contains("last_uri"))
        save(true, setOf("Rock"), 0)
        assertEquals(song.uri, prefs.getString("last_uri", null))
        // Index 5 lies outside the one-song playlist, so an empty uri is saved while the position
        // is still written.
        save(true, setOf("Rock"), 5)
        assertEquals("", prefs.getString("last_uri", null))
        assertEquals(1_234, prefs.getLong("last_pos", 0))
    }

    @Test
    fun folderConfirmAddsOnlyMissingSongsAndKeepsThePlayingOne() {
        song("Rock/alpha"); song("Rock/beta"); song("Jazz/gamma")
        launch()
        chooseFolders("Rock")
        // Confirming again does not add Rock's songs a second time.
        chooseFolders()
        assertEquals(2, player.mediaItemCount)
        click("2. beta")
        until("beta") { player.currentMediaItemIndex == 1 }
        // Choosing Jazz as well leaves two items queued: beta, which is playing, stays first and
        // gamma follows, while alpha is absent from the screen.
        chooseFolders("Rock", "Jazz")
        assertEquals(2, player.mediaItemCount)
        assertTrue(shown("1. beta") && shown("2. gamma"))
        assertFalse(shown("alpha", substring = true))
    }

    @Test
    fun pollingCopiesTheBandsOnlyWhileTheLocalListIsEmpty() {
        audioPrefs.edit().putInt("band_0", 300).commit()
        launch()
        click("EQUALIZER")
        // The saved level 300 shows as 3, because levels are displayed in hundredths.
        assertTrue(shown("3"))
        dialogSlider(1, 600f)
        // The dialog's list is already filled, so this service-side change of band 0 is not copied
        // back by polling.
        command("SET_BAND_LEVEL", Bundle().apply { putInt("band", 0); putInt("level", -900) })
        settle(3_000)
        assertTrue(shown("6"))
        assertFalse(shown("-9"))
    }

    @Test
    fun screenShowsLongDurationsUnknownValuesAndEqualizerLabels() {
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            it.setContent {
                Column {
                    // 3 700 000 ms is 3 700 s, shown as 61:40 because minutes are not wrapped into
                    // hours.
                    WinampPlayerPanel(null, emptyList(), List(20) { 4.dp }, List(20) { 0.dp }, 0, 3_700_000, 3_700_000, false, false,
                        ClassicSkin, "Unknown", 0, 0, 0, {}, {}, {}, {}, {})
                    // Frequencies 45, 1500 and 3000 are labelled 45, 1.5k and 3k, and levels 0,
                    // -450 and 1200 show as 0, -4 and 12, truncated toward zero.
                    EqualizerDialogContent(false, 0.5f, {}, ClassicSkin, mutableStateListOf(0f, -450f, 1200f), listOf(45, 1500, 3000), -1500f, 1500f, null)
                }
                AudioSettingsDialog(ClassicSkin, "Unknown", 0, 0, 0) {}
            }
        }
        assertTrue(shown("61:40"))
        assertFalse(shown("kHz", substring = true))
        listOf("45", "1.5k", "3k", "0", "-4", "12", "Sample Rate: Unknown", "Bit Depth: Unknown", "Bitrate: Unknown").forEach { assertTrue(it, shown(it)) }
    }

    @Test
    fun aSavedSkinThatMatchesNoneFallsBackToTheClassicSkin() {
        // The name Gone matches no skin, so the corner pixel must carry the classic skin's color.
        prefs.edit().putString("last_skin", "Gone").commit()
        launch()
        assertEquals(Color.rgb(0x08, 0x08, 0x08), screenshot().getPixel(3, 3))
    }

    @Test
    fun permissionsAreAskedForAndRefusalLeavesTheLibraryEmpty() {
        song("Rock/alpha")
        // Both permissions are requested together in one call.
        val asked = listOf(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.RECORD_AUDIO)
        for (granted in listOf(false, true)) {
            launch(grant = false)
            val request = shadowOf(activity()).lastRequestedPermission
            assertEquals(asked, request.requestedPermissions.toList())
            if (granted) shadowOf(app).grantPermissions(*asked.toTypedArray())
            val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            scenario.onActivity { it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { result }) }
            settle()
            click("FOLDERS")
            assertEquals(granted, shown("Rock"))
            // Each round ends its scenario so that the next launch starts fresh.
            stop()
        }
    }
}
