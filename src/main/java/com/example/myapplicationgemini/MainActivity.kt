/*
 * Runs a music player screen: a splash with an animated progress bar crossfades into a player
 * panel, a playlist panel and several dialogs. Audio files come from MediaStore once storage
 * permission is granted, and playback goes through a MediaController connected to PlaybackService.
 * MainAppContent holds the screen's state in remembered holders and passes the holders themselves,
 * not their values, to suspend helpers keyed on the controller and song list, so those helpers can
 * both read and write it. setupVisualizer turns FFT captures from an audio session into 20 bar
 * heights and peak markers, keeping its smoothing state in the activity's arrays and writing
 * results into the snapshot lists the player panel draws.
 */
package com.example.myapplicationgemini

import android.Manifest
import android.content.ComponentName
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.audiofx.Visualizer
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.example.myapplicationgemini.ui.theme.PlaybackService
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import java.io.File
import kotlin.math.hypot
import kotlin.math.log10

class MainActivity : ComponentActivity() {
    /**
     * The one Visualizer in use; setupVisualizer releases whatever is stored here before creating
     * a new one for another session.
     */
    internal var visualizer: Visualizer? = null
    /**
     * Pending connection to PlaybackService, set in MainAppContent's DisposableEffect and read
     * back in its completion listener.
     */
    internal var controllerFuture: ListenableFuture<MediaController>? = null
    /**
     * Last drawn height of each of the 20 bars, in dp units; it is never reset, so smoothing
     * carries over when setupVisualizer attaches to a new session.
     */
    private val prevMagnitudes = FloatArray(20) { 0f }
    /**
     * Highest recent height per bar, drawn as the peak marker; it falls only after its hold count
     * runs out.
     */
    private val peakMagnitudes = FloatArray(20) { 0f }
    /**
     * Captures left before each bar's peak starts to decay; set to 10 whenever the bar reaches or
     * passes its peak.
     */
    private val peakHold = IntArray(20) { 0 }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The holder itself, not its value, goes to hideSplashAfterDelay so that routine can
            // set it to false and start the crossfade.
            val showSplashState = remember { mutableStateOf(true) }
            val showSplash by showSplashState
            LaunchedEffect(Unit) {
                hideSplashAfterDelay(showSplashState)
            }

            // The 800 ms crossfade swaps the splash for the main content when hideSplashAfterDelay
            // sets showSplash to false.
            Crossfade(targetState = showSplash, animationSpec = tween(800)) { isSplash ->
                if (isSplash) {
                    SplashScreen()
                } else {
                    MainAppContent()
                }
            }
        }
    }

    @Composable
    fun SplashScreen() {
        // Progress value used directly as a width fraction, so it must stay within 0 to 1 for the
        // bar to fit its border.
        val progress = remember { Animatable(0f) }

        LaunchedEffect(Unit) {
            animateSplashProgress(progress)
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF050505)),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Fit scaling keeps the logo's aspect ratio inside the 400 dp square.
                Image(
                    painter = painterResource(id = R.drawable.logo),
                    contentDescription = null,
                    modifier = Modifier
                        .size(400.dp)
                        .padding(bottom = 10.dp),
                    contentScale = ContentScale.Fit
                )

                Text(
                    text = "loading...",
                    color = ClassicSkin.accentColor,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(bottom = 8.dp)
                )

                // Modern Progress Bar with Border
                Box(
                    modifier = Modifier
                        .width(240.dp)
                        .height(24.dp)
                        .border(1.dp, ClassicSkin.accentColor.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                        .padding(3.dp) // Padding inside for the filling bar
                ) {
                    // The 3 dp padding leaves 234 dp of the 240 dp box, so a progress of 0.5 draws
                    // a 117 dp bar.
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(progress.value)
                            .clip(RoundedCornerShape(10.dp)) // Slightly smaller radius to fit inside border
                            .background(Brush.horizontalGradient(listOf(Color(0xFF88842D), Color(0xFFC5C13D))))
                    )
                }
            }
        }
    }

    @Composable
    fun MainAppContent() {
        val context = LocalContext.current
        // Stays null until the async controller connection completes; the effects keyed on
        // controller restart once it is set.
        val controllerState = remember { mutableStateOf<MediaController?>(null) }
        var controller by controllerState
        // All 20 bars start at 4 dp, the same floor setupVisualizer clamps heights to, so the idle
        // and quiet states look the same.
        val barHeights = remember { mutableStateListOf<Dp>(*Array(20) { 4.dp }) }
        val peakHeights = remember { mutableStateListOf<Dp>(*Array(20) { 0.dp }) }
        // Playback and skin data live in music_prefs, while the volume comes from the separate
        // audio_prefs file.
        val prefs = remember { context.getSharedPreferences("music_prefs", Context.MODE_PRIVATE) }
        val audioPrefs = remember { context.getSharedPreferences("audio_prefs", Context.MODE_PRIVATE) }
        val savedSkinName = remember { prefs.getString("last_skin", ClassicSkin.name) }
        // Falls back to ClassicSkin when the saved name matches no entry in AllSkins.
        val currentSkinState = remember { mutableStateOf(AllSkins.find { it.name == savedSkinName } ?: ClassicSkin) }
        var currentSkin by currentSkinState
        var showSkinPicker by remember { mutableStateOf(false) }
        var showAudioSettings by remember { mutableStateOf(false) }
        var showDonateDialog by remember { mutableStateOf(false) }
        // Both equalizer lists start empty and are shared by pollPlayerState and EqualizerDialog.
        val eqBandLevels = remember { mutableStateListOf<Float>() }
        val eqFrequencies = remember { mutableStateListOf<Int>() }
        // Default slider range of -1500 to 1500 until pollPlayerState writes other bounds into
        // these holders.
        val eqMinLevelState = remember { mutableFloatStateOf(-1500f) }
        var eqMinLevel by eqMinLevelState
        val eqMaxLevelState = remember { mutableFloatStateOf(1500f) }
        var eqMaxLevel by eqMaxLevelState
        val audioFormatState = remember { mutableStateOf("Unknown") }
        var audioFormat by audioFormatState
        val audioSampleRateState = remember { mutableIntStateOf(0) }
        var audioSampleRate by audioSampleRateState
        val audioBitrateState = remember { mutableIntStateOf(0) }
        var audioBitrate by audioBitrateState
        val audioBitDepthState = remember { mutableIntStateOf(0) }
        var audioBitDepth by audioBitDepthState
        // Volume starts from the saved audio_prefs value, or 0.5 when none is stored.
        val appVolumeState = remember { mutableFloatStateOf(audioPrefs.getFloat("volume", 0.5f)) }
        var appVolume by appVolumeState
        val allSongsState = remember { mutableStateOf<List<Song>>(emptyList()) }
        var allSongs by allSongsState
        val currentPlaylistState = remember { mutableStateOf<List<Song>>(emptyList()) }
        var currentPlaylist by currentPlaylistState
        val selectedFolderNamesState = remember { mutableStateOf<Set<String>>(emptySet()) }
        var selectedFolderNames by selectedFolderNamesState
        var showFolderPicker by remember { mutableStateOf(false) }
        var showEqualizer by remember { mutableStateOf(false) }
        // -1 until pollPlayerState, the only code given this holder, records a session id.
        val activeAudioSessionIdState = remember { mutableIntStateOf(-1) }
        val currentIndexState = remember { mutableIntStateOf(0) }
        var currentIndex by currentIndexState
        val currentPosState = remember { mutableLongStateOf(0L) }
        var currentPos by currentPosState
        val durationState = remember { mutableLongStateOf(0L) }
        var duration by durationState
        val isPlayingState = remember { mutableStateOf(false) }
        var isPlaying by isPlayingState
        val isShuffleState = remember { mutableStateOf(false) }
        var isShuffle by isShuffleState
        // Starts false and is shared by restoreSession and sessionSaveLoop, which coordinate on
        // it.
        val isRestoredState = remember { mutableStateOf(false) }
        var isRestored by isRestoredState
        // One list state is used by both layouts, and scrollToCurrentSong moves it when the index
        // changes.
        val playlistState = rememberLazyListState()

        // Launcher for Permissions
        val storagePermissionLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->
            val anyGranted = permissions.values.any { it }
            // Songs load once any one of the requested permissions is granted, including when only
            // RECORD_AUDIO is; loadSongs returns an empty list if the query throws.
            if (anyGranted) {
                allSongs = loadSongs()
            }
        }

        LaunchedEffect(Unit) {
            // Android 13 and newer use READ_MEDIA_AUDIO for audio files, while older versions use
            // READ_EXTERNAL_STORAGE; RECORD_AUDIO is requested either way.
            val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arrayOf(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.RECORD_AUDIO)
            } else {
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
            }

            // Songs load directly only when every permission is already held; otherwise the whole
            // set is requested, even if some are already granted.
            val allGranted = permissions.all {
                ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
            }

            if (allGranted) {
                allSongs = loadSongs()
            } else {
                storagePermissionLauncher.launch(permissions)
            }
        }

        DisposableEffect(Unit) {
            // Points the controller at PlaybackService inside this app.
            val sessionToken = SessionToken(this@MainActivity, ComponentName(this@MainActivity, PlaybackService::class.java))
            controllerFuture = MediaController.Builder(this@MainActivity, sessionToken).buildAsync()
            // The direct executor runs the listener on whichever thread completes the future.
            controllerFuture?.addListener({
                // The future has already completed by the time the listener runs, so get() does
                // not block; a failed connection leaves the controller null.
                controller = try { controllerFuture?.get() } catch (e: Exception) { null }
                controller?.repeatMode = Player.REPEAT_MODE_ALL
            }, MoreExecutors.directExecutor())
            // This returned object is what Compose runs when the effect leaves composition, and it
            // receives the activity so it can reach the visualizer and controllerFuture fields.
            VisualizerAndControllerDisposer(this@MainActivity)
        }

        // Restarts on every change of the current index, cancelling a scroll still in progress.
        LaunchedEffect(currentIndex) {
            scrollToCurrentSong(playlistState, currentIndexState, currentPlaylistState)
        }

        // Keyed on controller, so polling starts again with the connected controller after it
        // changes from null.
        LaunchedEffect(controller) {
            playbackPollLoop(controllerState, currentIndexState, currentPosState, durationState, isPlayingState, isShuffleState)
        }

        // Restore logic: runs once songs and controller are both there, whichever comes last.
        LaunchedEffect(isRestored, controller, allSongs) {
            restoreSession(prefs, allSongsState, controllerState, isRestoredState, selectedFolderNamesState, currentPlaylistState)
        }

        // Save state
        LaunchedEffect(allSongs, controller) {
            // Restarts when the song list or controller changes; it gets isRestoredState so it can
            // see whether the restore has happened yet.
            sessionSaveLoop(prefs, isRestoredState, controllerState, selectedFolderNamesState, currentPlaylistState, currentIndexState, currentPosState, currentSkinState)
        }

        LaunchedEffect(controller) {
            // Receives every player-derived holder, including the bar and peak lists that
            // setupVisualizer writes.
            pollPlayerState(controllerState, eqBandLevels, eqFrequencies, barHeights, peakHeights, audioFormatState, audioSampleRateState, audioBitrateState, audioBitDepthState, appVolumeState, eqMinLevelState, eqMaxLevelState, activeAudioSessionIdState)
        }

        Surface(modifier = Modifier.fillMaxSize(), color = currentSkin.screenBackground) {
            val configuration = LocalConfiguration.current
            // The layout is chosen again whenever the configuration changes orientation.
            val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

            if (isLandscape) {
                Row(
                    modifier = Modifier.fillMaxSize().padding(12.dp)
                ) {
                    // With weights 1.2 and 1.0, the player takes 1.2/2.2, about 55%, of the width
                    // left after the 16 dp spacer.
                    Column(modifier = Modifier.weight(1.2f)) {
                        WinampPlayerPanel(
                            controller = controller,
                            playlist = currentPlaylist,
                            barHeights = barHeights,
                            peakHeights = peakHeights,
                            currentIndex = currentIndex,
                            currentPos = currentPos,
                            duration = duration,
                            isPlaying = isPlaying,
                            isShuffle = isShuffle,
                            skin = currentSkin,
                            format = audioFormat,
                            sampleRate = audioSampleRate,
                            bitrate = audioBitrate,
                            bitDepth = audioBitDepth,
                            onAudioClick = { showAudioSettings = true },
                            onEqClick = { showEqualizer = true },
                            onFolderClick = { showFolderPicker = true },
                            onLogoClick = { showSkinPicker = true },
                            onDonateClick = { showDonateDialog = true }
                        )
                    }
                    Spacer(Modifier.width(16.dp))
                    Column(modifier = Modifier.weight(1.0f)) {
                        // The playlist panel gets the same controller and list state as in
                        // portrait mode.
                        WinampPlaylistPanel(
                            playlist = currentPlaylist,
                            currentIndex = currentIndex,
                            skin = currentSkin,
                            controller = controller,
                            state = playlistState
                        )
                    }
                }
            } else {
                Column(modifier = Modifier.fillMaxSize().padding(12.dp)) {
                    WinampPlayerPanel(
                        controller = controller,
                        playlist = currentPlaylist,
                        barHeights = barHeights,
                        peakHeights = peakHeights,
                        currentIndex = currentIndex,
                        currentPos = currentPos,
                        duration = duration,
                        isPlaying = isPlaying,
                        isShuffle = isShuffle,
                        skin = currentSkin,
                        format = audioFormat,
                        sampleRate = audioSampleRate,
                        bitrate = audioBitrate,
                        bitDepth = audioBitDepth,
                        onAudioClick = { showAudioSettings = true },
                        onEqClick = { showEqualizer = true },
                        onFolderClick = { showFolderPicker = true },
                        onLogoClick = { showSkinPicker = true },
                        onDonateClick = { showDonateDialog = true }
                    )
                    Spacer(Modifier.height(16.dp))
                    // Weight 1f gives the playlist all the height left below the player panel and
                    // spacer.
                    WinampPlaylistPanel(
                        playlist = currentPlaylist,
                        currentIndex = currentIndex,
                        skin = currentSkin,
                        controller = controller,
                        modifier = Modifier.weight(1f),
                        state = playlistState
                    )
                }
            }

            if (showSkinPicker) {
                // The chosen skin is saved by name, which is the key savedSkinName reads back on
                // the next start.
                SkinPicker(currentSkin, { chosen: AppSkin -> currentSkin = chosen; prefs.edit().putString("last_skin", chosen.name).apply(); showSkinPicker = false }, { showSkinPicker = false })
            }
            if (showAudioSettings) {
                AudioSettingsDialog(currentSkin, audioFormat, audioSampleRate, audioBitrate, audioBitDepth) { showAudioSettings = false }
            }
            if (showFolderPicker) {
                FolderPicker(
                    allSongs = allSongs,
                    selectedFolders = selectedFolderNames,
                    skin = currentSkin,
                    onConfirm = { newFolders, _ ->
                        selectedFolderNames = newFolders
                        controller?.let { c ->
                            val currentUris = (0 until c.mediaItemCount).map { c.getMediaItemAt(it).mediaId }
                            // Allowed songs are matched by folder name, and their uri doubles as
                            // the media id, so uri sets can be compared directly with queue ids.
                            val allowedSongs = allSongs.filter { it.folder in newFolders }
                            val allowedUris = allowedSongs.map { it.uri }.toSet()
                            // Only songs missing from the queue are added, at its end, so existing
                            // items keep their order.
                            val toAdd = allowedSongs.filter { it.uri !in currentUris }
                            // Each new item uses the same string as both uri and media id,
                            // matching the ids compared above.
                            if (toAdd.isNotEmpty()) c.addMediaItems(toAdd.map { MediaItem.Builder().setUri(it.uri).setMediaId(it.uri).build() })
                            // The playing item is kept even when its folder is deselected, so the
                            // current song is not cut off.
                            val currentMediaId = c.currentMediaItem?.mediaId
                            // Going backwards means removals never shift the indexes still to be
                            // visited. Example: queue [A, B], folders allow [B, C], A playing: C
                            // is added, then the loop keeps C and B and keeps A as current,
                            // leaving [A, B, C].
                            for (i in c.mediaItemCount - 1 downTo 0) {
                                val uri = c.getMediaItemAt(i).mediaId
                                if (uri !in allowedUris && uri != currentMediaId) c.removeMediaItem(i)
                            }
                            // The playlist is rebuilt in the controller's order; queue items whose
                            // id matches no loaded song are dropped.
                            currentPlaylist = (0 until c.mediaItemCount).mapNotNull { idx -> allSongs.find { it.uri == c.getMediaItemAt(idx).mediaId } }
                        }
                        showFolderPicker = false
                    },
                    onDismiss = { showFolderPicker = false }
                )
            }
            if (showEqualizer) {
                // The volume callback updates both the shown slider value and the controller's
                // volume.
                EqualizerDialog(controller, eqBandLevels, eqFrequencies, eqMinLevel, eqMaxLevel, appVolume, currentSkin, { appVolume = it; controller?.volume = it }, { showEqualizer = false })
            }
            if (showDonateDialog) {
                DonateDialog(
                    skin = currentSkin,
                    onDismiss = { showDonateDialog = false }
                )
            }
        }
    }

    private fun loadSongs(): List<Song> {
        val songList = mutableListOf<Song>()

        try {
            // On Android 10 and newer, audio is read from the external volume's collection URI;
            // older versions use the fixed external URI.
            val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
            else MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            val projection = arrayOf(
                MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA
            )
            // No selection or sort order is given, so every audio row comes back in the provider's
            // default order.
            contentResolver.query(collection, projection, null, null, null)?.use { cursor ->
                val idC = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                val titleC = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
                val artistC = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
                val durationC = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
                val dataC = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)
                // Each row becomes one Song; an exception ends the loop, and the songs read before
                // it are kept.
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idC)
                    // The content URI is built from the row id and later also serves as the media
                    // id for the player.
                    val uri = ContentUris.withAppendedId(collection, id).toString()
                    val path = cursor.getString(dataC)
                    // Folder is the parent directory's name only, so same-named folders on
                    // different paths merge. No path, or one with no parent, falls back to "Unknown".
                    val folder = path?.let { File(it).parentFile?.name } ?: "Unknown"
                    // Minutes are not capped at 59: a duration of 3725000 ms becomes 62:05.
                    songList += Song(
                        title = cursor.getString(titleC),
                        artist = cursor.getString(artistC),
                        duration = String.format("%02d:%02d",
                            cursor.getLong(durationC)/1000/60,
                            cursor.getLong(durationC)/1000%60),
                        uri = uri, folder = folder)
                }
            }
        } catch (_: Exception) { }
        return songList
    }

    /**
     * Attaches an FFT Visualizer to the given session. Each capture is split into 20 bars, and
     * each bar's average bin magnitude is weighted, converted to dB, scaled to dp, and smoothed
     * with fall-off and peak hold. Any exception during setup is swallowed, and then no bars
     * update.
     */
    internal fun setupVisualizer(audioSessionId: Int, barHeights: SnapshotStateList<Dp>, peakHeights: SnapshotStateList<Dp>) {
        // Releases the previous visualizer before creating a new one, so two are never capturing
        // at once.
        visualizer?.release()
        try {
            val vis = Visualizer(audioSessionId).apply {
                // With 1024 samples the FFT array has 1024 bytes, giving n = 512 bins; the band
                // clamps below need n - 1 of at least 6.
                captureSize = 1024
                // Only FFT capture is enabled (waveform false, fft true) at the highest capture
                // rate, so the waveform callback stays empty.
                setDataCaptureListener(object : Visualizer.OnDataCaptureListener {
                    override fun onWaveFormDataCapture(v: Visualizer?, waveform: ByteArray?, samplingRate: Int) {}
                    override fun onFftDataCapture(v: Visualizer?, fft: ByteArray?, samplingRate: Int) {
                        fft?.let {
                            // Bin f has its real part at index 2f and its imaginary part at 2f +
                            // 1, so f runs from 1 to n - 1.
                            val n = it.size / 2
                            val decay = 0.86f
                            val peakDecay = 0.97f
                            // Visualizer reports the sampling rate in milliHertz
                            val samplingRateHz = samplingRate / 1000.0
                            // Example at 44100 Hz: 1024 / 44100 gives about 0.0232 bins per Hz, or
                            // about 43 Hz per bin.
                            val binsPerHz = 1024.0 / samplingRateHz
                            for (i in 0 until 20) {
                                val startF: Int; val endF: Int
                                // The first five bars each show a single low bin, bins 1 to 5.
                                if (i < 5) {
                                    startF = (1 + i)
                                    endF = (2 + i)
                                } else {
                                    val targetBand = i - 5
                                    // Bars 5 to 19 are 15 log-spaced bands from 250 Hz to 20000
                                    // Hz, each 80^(1/15), about 1.34 times, wider than the last.
                                    // At 44100 Hz, band 0 (250 to 335 Hz) maps to bins 5 and 7,
                                    // and the clamp makes it bin 6 alone.
                                    val bandStartF = 250.0 * Math.pow(80.0, targetBand.toDouble() / 15.0)
                                    val bandEndF = 250.0 * Math.pow(80.0, (targetBand + 1).toDouble() / 15.0)
                                    // Start is kept at bin 6 or above, after the single-bin bars,
                                    // and end is kept above start, so every band has at least one
                                    // bin. Example: the last band at 44100 Hz covers bins 346 to
                                    // 463.
                                    startF = (bandStartF * binsPerHz).toInt().coerceIn(6, n - 1)
                                    endF = (bandEndF * binsPerHz).toInt().coerceIn(startF + 1, n)
                                }
                                var mag = 0f
                                // Sums the bin magnitudes, which are then averaged over the band
                                // so wide treble bands do not outgrow narrow ones.
                                for (f in startF until endF) {
                                    val rfk = it[2 * f].toFloat()
                                    val ifk = it[2 * f + 1].toFloat()
                                    mag += hypot(rfk.toDouble(), ifk.toDouble()).toFloat()
                                }
                                mag /= (endF - startF).coerceAtLeast(1)
                                // Treble gets a heavier weight: bar 0 gets 0.15, bar 6 gets 0.24,
                                // bar 12 gets 0.45, bar 13 gets about 1.51 and bar 19 about 3.39.
                                val weight = when {
                                    i < 7 -> 0.15f + (i / 20f) * 0.3f
                                    i < 13 -> 0.25f + ((i - 7) / 20f) * 0.8f
                                    else -> 1.2f + ((i - 12) / 8f) * 2.5f
                                }
                                // Flooring the weighted magnitude at 1 keeps dB at 0 or above.
                                // Example: magnitude 100 at weight 0.15 gives 15, which is about
                                // 23.5 dB.
                                val db = 20f * log10((mag * weight).coerceAtLeast(1f))
                                // 23.5 dB times 1.8 gives 42.3 dp; the 70 dp cap is reached at
                                // about 38.9 dB.
                                val height = (db * 1.8f).coerceIn(4f, 70f)
                                // Bars rise at once, but when the new height is lower they shrink
                                // only to 86% of the last height per capture, whatever the new
                                // value is.
                                val finalHeight = if (height < prevMagnitudes[i]) prevMagnitudes[i] * decay else height
                                prevMagnitudes[i] = finalHeight
                                barHeights[i] = finalHeight.dp
                                // Reaching the peak resets a 10-capture hold. After that the peak
                                // decays by 3% per capture, so a 70 dp peak falls to about 51.6 dp
                                // ten captures later.
                                if (finalHeight >= peakMagnitudes[i]) {
                                    peakMagnitudes[i] = finalHeight
                                    peakHold[i] = 10
                                } else {
                                    if (peakHold[i] > 0) peakHold[i]--
                                    else peakMagnitudes[i] *= peakDecay
                                }
                                peakHeights[i] = peakMagnitudes[i].dp
                            }
                        }
                    }
                }, Visualizer.getMaxCaptureRate(), false, true)
                // Capture starts only when enabled is set, after the listener and size are
                // configured.
                this.enabled = true
            }
            // Stored only after setup succeeds, so a failed constructor never replaces the field
            // with a new object.
            visualizer = vis
        } catch (e: Exception) { }
    }
}
