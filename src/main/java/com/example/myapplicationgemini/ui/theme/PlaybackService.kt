/*
 * Runs a Media3 session service that owns one ExoPlayer, keeps its volume and a ten-band equalizer
 * in the "audio_prefs" shared preferences, and attaches an audio effect to the player's audio
 * session. onCreate builds the player, restores the saved volume and band gains, and registers a
 * listener that rebuilds the effect whenever a new non-zero audio session id appears or playback
 * becomes ready. It then wraps the player in the session. The effect is DynamicsProcessing pre-EQ
 * on Android 9 and later, and the older Equalizer below that or when DynamicsProcessing throws.
 * Controllers read and change the bands through two custom session commands, which update the
 * in-memory gains, the preferences and the live effect together.
 */
package com.example.myapplicationgemini.ui.theme

import android.content.Context
import android.content.Intent
import android.media.audiofx.DynamicsProcessing
import android.media.audiofx.Equalizer
import android.os.Build
import android.os.Bundle
import androidx.annotation.RequiresApi
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

@UnstableApi
class PlaybackService : MediaSessionService() {
    /**
     * Both are set in onCreate and released in onDestroy.
     */
    private var mediaSession: MediaSession? = null
    private var player: ExoPlayer? = null
    
    /**
     * Each setup method releases the previous instance of its own kind before creating a new one,
     * so repeated calls replace the effect rather than stack it.
     */
    private var legacyEqualizer: Equalizer? = null
    private var dynamicsProcessing: DynamicsProcessing? = null
    
    /**
     * The last session id that effects were built for; 0 means none yet, because the listener
     * ignores id 0.
     */
    private var currentAudioSessionId: Int = 0

    /**
     * Band frequencies in Hz. An array index is the band index used in the "band_i" preference
     * keys and in the SET_BAND_LEVEL "band" argument.
     */
    private val bands = floatArrayOf(45f, 90f, 185f, 370f, 750f, 1500f, 3000f, 6000f, 11000f, 14000f)
    /**
     * Gains in dB, parallel to bands. They are persisted as int hundredths of a dB, so a stored
     * 600 loads as 6.0.
     */
    private val bandLevels = FloatArray(10) { 0f }

    override fun onCreate() {
        super.onCreate()
        
        // Prefers extension renderers over platform decoders where both exist, and requests float
        // audio output.
        val renderersFactory = DefaultRenderersFactory(this)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
            .setEnableAudioFloatOutput(true)

        val audioAttributes = AudioAttributes.Builder()
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .setUsage(C.USAGE_MEDIA)
            .build()

        // Passing true lets the player manage audio focus itself, and noisy handling pauses
        // playback when audio becomes noisy, such as when headphones are unplugged.
        player = ExoPlayer.Builder(this, renderersFactory)
            .setAudioAttributes(audioAttributes, true)
            .setHandleAudioBecomingNoisy(true)
            .build()

        val prefs = getSharedPreferences("audio_prefs", Context.MODE_PRIVATE)
        // The default of 0.5 applies only until onVolumeChanged has saved a value.
        player?.volume = prefs.getFloat("volume", 0.5f)
        
        for (i in bands.indices) {
            // For example, a stored -350 becomes -3.5 dB; a missing key gives 0, a flat band.
            bandLevels[i] = prefs.getInt("band_$i", 0) / 100f
        }

        player?.addListener(object : Player.Listener {
            override fun onAudioSessionIdChanged(audioSessionId: Int) {
                // Skipping 0 and a repeated id avoids building effects with no session or
                // rebuilding them for the same session.
                if (audioSessionId != 0 && audioSessionId != currentAudioSessionId) {
                    currentAudioSessionId = audioSessionId
                    setupAudioEffects(audioSessionId)
                }
            }

            override fun onPlaybackStateChanged(@Player.State playbackState: Int) {
                // This runs on every transition to READY, even with an unchanged id, so the effect
                // is rebuilt from the current bandLevels each time.
                if (playbackState == Player.STATE_READY) {
                    val sessionId = player?.audioSessionId ?: 0
                    if (sessionId != 0) {
                        setupAudioEffects(sessionId)
                    }
                }
            }

            override fun onVolumeChanged(volume: Float) {
                getSharedPreferences("audio_prefs", Context.MODE_PRIVATE)
                    .edit().putFloat("volume", volume).apply()
            }
        })

        // The session exists only if the player was built.
        player?.let {
            mediaSession = MediaSession.Builder(this, it)
                .setCallback(CustomSessionCallback())
                .build()
        }
    }

    private fun setupAudioEffects(sessionId: Int) {
        // P is API 28, the first level with DynamicsProcessing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setupDynamicsProcessing(sessionId)
        } else {
            setupLegacyEqualizer(sessionId)
        }
    }

    @RequiresApi(Build.VERSION_CODES.P)
    private fun setupDynamicsProcessing(sessionId: Int) {
        try {
            // (variant, channelCount, preEqInUse, preEqBandCount, mbcInUse, mbcBandCount, postEqInUse, postEqBandCount, limiterInUse)
            dynamicsProcessing?.release()
            dynamicsProcessing = null
            // Two channels are used. Pre-EQ and post-EQ each get one band per entry in bands, but
            // only pre-EQ is filled in below.
            val config = DynamicsProcessing.Config.Builder(
                DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION,
                2,
                true,
                bands.size,
                false,
                0,
                true,
                bands.size,
                false
            ).build()
            
            // Priority 0 on the given session id.
            val dp = DynamicsProcessing(
                0,
                sessionId,
                config
            )
            
            // Each channel gets the same bands: index i uses bands[i] as the cutoff and
            // bandLevels[i] as the gain, so band 3 uses 370 Hz with its saved gain.
            for (ch in 0 until 2) {
                val eq = dp.getPreEqByChannelIndex(ch)
                for (i in bands.indices) {
                    val band = DynamicsProcessing.EqBand(true, bands[i], bandLevels[i])
                    eq.setBand(i, band)
                }
                dp.setPreEqByChannelIndex(ch, eq)
            }
            dp.setEnabled(true)
            dynamicsProcessing = dp
        } catch (e: Exception) {
            // Any exception while configuring falls back to the Equalizer path with the same
            // session.
            setupLegacyEqualizer(sessionId)
        }
    }

    private fun setupLegacyEqualizer(sessionId: Int) {
        try {
            legacyEqualizer?.release()
            legacyEqualizer = null
            // Equalizer works in millibels, so a gain in dB is multiplied by 100: 4.5 dB becomes
            // 450.
            val eq = Equalizer(0, sessionId)
            eq.enabled = true
            // The device's band count is capped at 10. Device band i always takes bandLevels[i],
            // whatever its own center frequency, so a five-band device gets only the first five
            // gains.
            val numEqBands = eq.numberOfBands.toInt().coerceAtMost(bands.size)
            for (i in 0 until numEqBands) {
                val levelMB = (bandLevels[i] * 100).toInt().toShort()
                eq.setBandLevel(i.toShort(), levelMB)
            }
            // Assigned only after every band is set. If any step throws, the empty catch leaves it
            // null, no equalizer runs, and SET_BAND_LEVEL's legacy branch sees zero bands.
            legacyEqualizer = eq
        } catch (e: Exception) {}
    }

    /**
     * Every controller gets the same session; this is null if the player was not built.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onTaskRemoved(rootIntent: Intent?) {
        val player = mediaSession?.player
        // When the task is removed, the service stops if the player is not set to play or the
        // queue is empty; otherwise it keeps running.
        if (player != null && !player.playWhenReady || player?.mediaItemCount == 0) {
            stopSelf()
        }
    }

    override fun onDestroy() {
        // Releases the effects first, then the player, then the session.
        dynamicsProcessing?.release()
        legacyEqualizer?.release()
        player?.release()
        mediaSession?.release()
        super.onDestroy()
    }

    private inner class CustomSessionCallback : MediaSession.Callback {
        override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult {
            // Media3 passes a custom command on only if it is in the controller's available
            // commands, so both actions are added to the defaults here.
            val sessionCommands = MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
                .add(SessionCommand("GET_EQ_DATA", Bundle.EMPTY))
                .add(SessionCommand("SET_BAND_LEVEL", Bundle.EMPTY))
                .build()
            return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(sessionCommands)
                .build()
        }

        override fun onCustomCommand(session: MediaSession, controller: MediaSession.ControllerInfo, customCommand: SessionCommand, args: Bundle): ListenableFuture<SessionResult> {
            when (customCommand.customAction) {
                "SET_BAND_LEVEL" -> {
                    // The -1 default makes a missing "band" fail the range check below, so nothing
                    // changes.
                    val bandIndex = args.getInt("band", -1)
                    // "level" is in hundredths of a dB: 450 becomes 4.5.
                    val levelDb = args.getInt("level", 0) / 100f
                    // An out-of-range index changes nothing, yet the command still reports
                    // success.
                    if (bandIndex in bands.indices) {
                        bandLevels[bandIndex] = levelDb
                        // Stores the raw hundredths, which onCreate divides by 100 on the next
                        // start.
                        getSharedPreferences("audio_prefs", Context.MODE_PRIVATE)
                            .edit().putInt("band_$bandIndex", args.getInt("level", 0)).apply()
                        
                        // For each channel, reads the live pre-EQ, replaces only this band and
                        // writes the pre-EQ back.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && dynamicsProcessing != null) {
                            for (ch in 0 until 2) {
                                val eq = dynamicsProcessing?.getPreEqByChannelIndex(ch)
                                eq?.setBand(bandIndex, DynamicsProcessing.EqBand(true, bands[bandIndex], levelDb))
                                if (eq != null) dynamicsProcessing?.setPreEqByChannelIndex(ch, eq)
                            }
                        } else if (bandIndex < (legacyEqualizer?.numberOfBands?.toInt() ?: 0)) {
                            // A band the device lacks is saved but not applied.
                            legacyEqualizer?.setBandLevel(bandIndex.toShort(), (levelDb * 100).toInt().toShort())
                        }
                    }
                    return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
                }
                "GET_EQ_DATA" -> {
                    val resultBundle = Bundle()
                    // 0 when there is no player or no session yet.
                    resultBundle.putInt("audioSessionId", player?.audioSessionId ?: 0)
                    resultBundle.putFloat("volume", player?.volume ?: 1f)
                    
                    val tracks = player?.currentTracks
                    // Takes the first track format of the first selected audio group; the format
                    // fields are added only when one exists.
                    val audioFormat = tracks?.groups?.filter { it.type == C.TRACK_TYPE_AUDIO && it.isSelected }?.firstOrNull()?.getTrackFormat(0)
                    
                     if (audioFormat != null) {
                        // Media3 uses Format.NO_VALUE (-1) when the sample rate or bitrate is
                        // unknown.
                        resultBundle.putInt("sampleRate", audioFormat.sampleRate)
                        resultBundle.putInt("bitrate", audioFormat.bitrate)
                        
                        // Use sampleMimeType for audio tracks
                        val mime = audioFormat.sampleMimeType
                        // The MIME type is matched by case-insensitive substring, so "audio/flac"
                        // gives the FLAC label.
                        val formatStr = when {
                            mime?.contains("flac", ignoreCase = true) == true -> "FLAC (Lossless)"
                            mime?.contains("mp3", ignoreCase = true) == true -> "MP3 (MPEG Audio)"
                            else -> "Digital Audio"
                        }
                        resultBundle.putString("format", formatStr)
                        
                        // Only 24-bit PCM is reported as 24-bit; any other encoding is reported as
                        // 16.
                        val bitDepth = if (audioFormat.pcmEncoding == C.ENCODING_PCM_24BIT) 24 else 16
                        resultBundle.putInt("bitDepth", bitDepth)
                    }

                    resultBundle.putShort("numBands", bands.size.toShort())
                    resultBundle.putIntArray("frequencies", bands.map { it.toInt() }.toIntArray())
                    // Sent in the same hundredths unit as the SET_BAND_LEVEL argument: 4.5 dB
                    // becomes 450.
                    resultBundle.putIntArray("levels", bandLevels.map { (it * 100).toInt() }.toIntArray())
                    // -1500 to 1500 hundredths is ±15 dB, sent to the controller as the slider
                    // range.
                    resultBundle.putShort("minLevel", (-1500).toShort())
                    resultBundle.putShort("maxLevel", 1500.toShort())
                    return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS, resultBundle))
                }
            }
            // Unknown actions also report success, with no data.
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }
    }
}
