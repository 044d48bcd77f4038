/*
 * Gives the app-level tests a shared Robolectric setup. song writes WAV tones under a temporary
 * music folder. launch points the app at that folder, binds a fresh PlaybackService and starts
 * MainActivity, and stop tears both down after each test. settle drives the main looper and the
 * Compose clock together in 250 ms slices. until repeats settle until a condition holds, and
 * otherwise fails with the player's state. The other helpers find nodes by text, by click action
 * or by SetProgress action. Tests write their songs before calling launch.
 */
package com.example.myapplicationgemini

import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import androidx.test.core.app.ActivityScenario
import com.example.myapplicationgemini.host.AndroidHost
import com.example.myapplicationgemini.ui.theme.PlaybackService
import java.io.ByteArrayInputStream
import java.io.File
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.math.sin
import org.junit.After
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Runs MainActivity in Robolectric with the stand-ins from stubs/, on .wav tones made here. */
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppHarness {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    lateinit var service: PlaybackService
    lateinit var scenario: ActivityScenario<MainActivity>
    val app get() = AndroidHost.app
    /**
     * Reads the first session of the bound service, so it can only be used after launch has set
     * service; before that the lateinit access throws.
     */
    val player: Player get() = service.sessions.first().player
    /**
     * Tests read last_skin and last_pos from this file, and band_N and volume from audio_prefs.
     */
    val prefs get() = app.getSharedPreferences("music_prefs", Context.MODE_PRIVATE)
    val audioPrefs get() = app.getSharedPreferences("audio_prefs", Context.MODE_PRIVATE)

    /** Writes a 44.1 kHz 16-bit stereo tone of the given seconds at music/<path>.wav. */
    fun song(path: String, seconds: Double = 3.0) {
        // For example, 3.0 seconds gives 132300 frames and a 529200-byte buffer, 4 bytes per frame
        // for two 16-bit channels.
        val frames = (44100 * seconds).toInt()
        val bytes = ByteArray(frames * 4)
        for (i in 0 until frames) {
            // A sine scaled to at most ±8000, which fits in a signed 16-bit sample.
            val v = (8000 * sin(i * 0.06)).toInt()
            // Writes the same sample to both channels, low byte first, to match the little-endian
            // AudioFormat declared below.
            for (c in 0 until 2) { bytes[i * 4 + c * 2] = v.toByte(); bytes[i * 4 + c * 2 + 1] = (v shr 8).toByte() }
        }
        // path may contain a folder, as in "Rock/alpha", which becomes a subfolder of music and is
        // created here.
        val file = File(tmp.root, "music/$path.wav").apply { parentFile!!.mkdirs() }
        // The length argument counts frames, not bytes.
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(bytes), AudioFormat(44100f, 16, 2, true, false), frames.toLong()), AudioFileFormat.Type.WAVE, file)
    }

    /** Starts the app as Android would: a fresh service bound, MainActivity launched. */
    fun launch(grant: Boolean = true, pastSplash: Boolean = true): ActivityScenario<MainActivity> {
        // Set on every launch, before the service and activity start, so each test sees only its
        // own temporary folder.
        System.setProperty("music.dir", File(tmp.root, "music").path)
        AndroidHost.registerMediaLibrary()
        service = AndroidHost.bindPlaybackService()
        if (grant) AndroidHost.grantPermissions()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // 5000 ms of clock time moves past the splash; job1 still sees the loading text at 3500
        // ms.
        if (pastSplash) { rule.mainClock.advanceTimeBy(5_000); settle() }
        return scenario
    }

    /** Closes the activity and the service, as when the app is stopped. */
    @After
    fun stop() {
        // Tests also call stop directly before relaunching, so this returns early when launch
        // never ran or the service has no session left.
        if (!::service.isInitialized || service.sessions.isEmpty()) return
        if (::scenario.isInitialized) scenario.close()
        service.onDestroy()
        settle(500)
    }

    /** Lets the poll loops, the controller and the player's threads run for about [ms] of app time. */
    fun settle(ms: Long = 2_000) {
        // The default 2000 ms makes 8 rounds. Each round sleeps 10 ms of real time so other
        // threads can post, idles the main looper, then moves the Compose clock 250 ms. Values
        // below 250 make no rounds and only wait for idle.
        repeat((ms / 250).toInt()) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
            rule.mainClock.advanceTimeBy(250)
        }
        rule.waitForIdle()
    }

    fun until(what: String, condition: () -> Boolean) {
        // Up to 200 checks with a 250 ms settle between them, about 50 seconds of app time, before
        // failing.
        repeat(200) { if (condition()) return; settle(250) }
        throw AssertionError("timed out waiting for $what; player: state ${player.playbackState}, item ${player.currentMediaItemIndex}" +
            " of ${player.mediaItemCount}, playing ${player.isPlaying}, at ${player.currentPosition} of ${player.duration}, error ${player.playerError}")
    }

    fun shown(text: String, substring: Boolean = false) = rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    fun click(text: String) { rule.onNodeWithText(text).performClick(); settle(500) }

    /** The player panel's unlabelled controls, in screen order. */
    fun control(index: Int) { rule.onAllNodes(hasClickAction())[index].performClick(); settle(500) }

    /** Taps play/pause until the player plays or pauses as asked; the button follows the polled state. */
    fun playing(play: Boolean) = until(if (play) "play" else "pause") {
        // Checks playWhenReady before every tap, so once the wanted state is reached no further
        // tap flips it back.
        if (player.playWhenReady != play) control(PLAY)
        player.playWhenReady == play
    }

    fun chooseFolders(vararg folders: String) {
        click("FOLDERS")
        folders.forEach { click(it) }
        click("Confirm")
    }

    /** The sliders of the open dialog: the equalizer's volume first, then its bands. */
    fun dialogSlider(index: Int, value: Float) {
        // Only SetProgress nodes inside a dialog count, which leaves out the player panel's seek
        // slider. value is in the slider's own range: job7 passes 600 for a band and 0.25 for
        // volume.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress) and hasAnyAncestor(isDialog()))[index]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(value) }
        settle(500)
    }

    fun bounds(text: String): Rect = rule.onAllNodes(hasText(text))[0].fetchSemanticsNode().boundsInRoot

    fun screenshot(): Bitmap {
        lateinit var bitmap: Bitmap
        // onActivity runs the block synchronously on the main thread, so bitmap is set before it
        // is returned.
        scenario.onActivity { bitmap = AndroidHost.screenshot(it) }
        return bitmap
    }

    /** Sends a custom command to PlaybackService through a MediaController of its own. */
    fun command(action: String, args: Bundle = Bundle.EMPTY): Bundle {
        // A separate controller leaves the app's own one untouched. until polls the future while
        // settle runs the looper, instead of blocking on get().
        val future = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
        until("controller") { future.isDone }
        val controller = future.get()
        // The SessionCommand gets an empty bundle; the arguments travel in args.
        val result = controller.sendCustomCommand(SessionCommand(action, Bundle.EMPTY), args)
        until(action) { result.isDone }
        // Released before returning so no extra controller stays connected to the session.
        controller.release()
        return result.get().extras
    }

    /**
     * Indexes into all clickable nodes in composition order, starting with the logo image. They
     * hold only while no other clickable node comes before these.
     */
    companion object {
        const val LOGO = 0
        const val PREVIOUS = 1
        const val STOP = 2
        const val PLAY = 3
        const val NEXT = 4
        const val SHUFFLE = 5
    }
}
