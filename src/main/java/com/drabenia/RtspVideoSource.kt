/*
 * Feeds an RTSP camera into the encoder's SurfaceTexture through a player from RtspPlayers. create
 * builds a prepared but paused player, start binds a Surface and begins play, stop idles the
 * player and keeps it, and release tears everything down until the next create. On a player error
 * the listener switches once to a fallback URL or posts a delayed reconnect on the main-thread
 * Handler, and reopen replaces the player and rebinds the surface. Flags in the fields are shared
 * by lifecycle calls, listener callbacks and posted runnables, and progress is reported through
 * onStatus.
 */
package com.drabenia

import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.pedro.encoder.input.sources.OrientationConfig
import com.pedro.encoder.input.sources.OrientationForced
import com.pedro.encoder.input.sources.video.VideoSource

/**
 * Video source that plays an IP camera RTSP stream into the encoder's surface,
 * reconnecting and trying a substream when playback fails.
 */
class RtspVideoSource(
    private val context: Context,
    private val url: String,
    private val username: String?,
    private val password: String?,
    private val onStatus: (state: String, message: String?) -> Unit = { _, _ -> },
) : VideoSource() {
    private var surface: Surface? = null
    private var player: ExoPlayer? = null
    // Once true, the listener, posted reconnects and reopen all do nothing; only create resets it.
    private var released = false
    // Counts reconnects since the last READY state and sets the delay, the error report at attempt
    // 18 and the every-fourth retry of the main URL.
    private var reconnectAttempt = 0
    // The fallback is tried at most once, until the main URL reaches READY again.
    private var triedFallback = false
    private var activePlaybackUrl: String = url
    // Keeps at most one reconnect pending at a time.
    private var reconnectPosted = false
    // After the ERROR status is sent, later errors report ERROR instead of DISCONNECTED until
    // playback is READY.
    private var fatalReported = false

    // Reconnects and fallback reopens run on this Handler, so stop and release can cancel all
    // pending ones at once.
    private val main = Handler(Looper.getMainLooper())

    override fun create(width: Int, height: Int, fps: Int, rotation: Int): Boolean {
        // A blank URL makes creation fail before any player is built.
        if (url.isBlank()) return false
        released = false
        activePlaybackUrl = url
        triedFallback = false
        reconnectAttempt = 0
        onStatus("CONNECTING", null)
        player = buildPlayer(activePlaybackUrl)
        return true
    }

    override fun start(surfaceTexture: SurfaceTexture) {
        setSurfaceTexture(surfaceTexture)
        // Each dimension is raised to a floor, so 640x360 becomes 1280x720 while 1920x1080 stays
        // as it is.
        surfaceTexture.setDefaultBufferSize(
            width.coerceAtLeast(1280),
            height.coerceAtLeast(720),
        )
        // The existing Surface is reused; a new one is made only when none exists or the old one
        // is no longer valid.
        val s = surface ?: Surface(surfaceTexture).also { surface = it }
        if (!s.isValid) {
            surface = Surface(surfaceTexture)
        }
        // stop() leaves the player idle; preparing again (a no-op unless idle) lets video flow.
        player?.prepare()
        bindSurface(surface!!)
    }

    override fun stop() {
        // Pending reconnects are cancelled so a stopped source is not reopened behind the caller's
        // back.
        main.removeCallbacksAndMessages(null)
        reconnectPosted = false
        // A throwing player call is swallowed, so the Surface below is still released.
        runCatching {
            player?.playWhenReady = false
            player?.stop()
            player?.clearVideoSurface()
        }
        runCatching { surface?.release() }
        surface = null
    }

    override fun release() {
        released = true
        main.removeCallbacksAndMessages(null)
        reconnectPosted = false
        runCatching {
            player?.stop()
            player?.clearVideoSurface()
            player?.release()
        }
        player = null
        runCatching { surface?.release() }
        surface = null
    }

    // Running needs a live player and a Surface, so it is false after stop as well as after
    // release.
    override fun isRunning(): Boolean = !released && player != null && surface != null

    override fun getOrientationConfig(): OrientationConfig =
        OrientationConfig(
            forced = OrientationForced.LANDSCAPE,
        )

    private fun buildPlayer(playbackUrl: String): ExoPlayer {
        val player = RtspPlayers.player(context, playbackUrl, username, password)
        player.addListener(
            object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) {
                    if (released) return
                    val msg = RtspPlayers.describeError(error)
                    // Status stays DISCONNECTED until scheduleReconnect has reported ERROR at
                    // attempt 18.
                    onStatus(if (fatalReported) "ERROR" else "DISCONNECTED", msg)
                    Log.w(
                        "CueLiveVideo",
                        "RTSP player error on $playbackUrl (will reconnect): ${error.message} - $msg",
                    )
                    // The fallback is derived from the main URL, so there is never a fallback of a
                    // fallback. The comparison skips it when the failed URL already is the
                    // fallback.
                    val fallback = RtspPlayers.fallbackUrl(url)
                    if (!triedFallback && fallback != null && fallback != playbackUrl) {
                        triedFallback = true
                        activePlaybackUrl = fallback
                        Log.i("CueLiveVideo", "RTSP trying fallback substream: $fallback")
                        // reopen is posted rather than called directly, so the failing player is
                        // released after this callback returns.
                        main.post { reopen(fallback) }
                        return
                    }
                    scheduleReconnect()
                }

                override fun onPlaybackStateChanged(state: Int) {
                    when (state) {
                        Player.STATE_READY -> {
                            reconnectAttempt = 0
                            fatalReported = false
                            // READY on the fallback leaves triedFallback set, so a later error
                            // goes to reconnects instead of switching again.
                            if (activePlaybackUrl == url) {
                                triedFallback = false
                            }
                            onStatus("CONNECTED", null)
                        }
                        else -> Unit
                    }
                }
            },
        )
        return player
    }

    private fun scheduleReconnect() {
        if (released || reconnectPosted) return
        reconnectPosted = true
        reconnectAttempt++
        val delayMs = (1_000L * reconnectAttempt.coerceAtMost(5)).coerceAtMost(5_000L)
        // Checked with ==, so the ERROR status is sent once, at the 18th consecutive attempt.
        if (reconnectAttempt == 18 && !fatalReported) {
            fatalReported = true
            onStatus("ERROR", "Could not reconnect to the IP camera. Check Wi-Fi and the camera.")
        }
        Log.w(
            "CueLiveVideo",
            "RTSP reconnect #$reconnectAttempt to $activePlaybackUrl in ${delayMs}ms",
        )
        main.postDelayed(
            {
                reconnectPosted = false
                if (released) return@postDelayed
                val target =
                    if (triedFallback && reconnectAttempt % 4 == 0) {
                        url
                    } else {
                        activePlaybackUrl
                    }
                reopen(target)
            },
            delayMs,
        )
    }

    // If start has not supplied a SurfaceTexture yet, the new player stays prepared and paused
    // until start binds it.
    private fun reopen(playbackUrl: String) {
        if (released) return
        activePlaybackUrl = playbackUrl
        runCatching {
            player?.stop()
            player?.clearVideoSurface()
            player?.release()
        }
        try {
            player = buildPlayer(playbackUrl)
            surfaceTexture?.let { st ->
                val s = surface ?: Surface(st).also { surface = it }
                if (!s.isValid) {
                    surface = Surface(st)
                }
                bindSurface(surface!!)
            }
        } catch (e: Exception) {
            // A failed rebuild goes through the normal reconnect delay instead of being retried at
            // once.
            Log.e("CueLiveVideo", "reopen RTSP error: ${e.message}", e)
            scheduleReconnect()
        }
    }

    private fun bindSurface(targetSurface: Surface) {
        // A Surface is set before play, so decoded video goes to the encoder's texture as soon as
        // it starts.
        player?.setVideoSurface(targetSurface)
        player?.playWhenReady = true
        player?.play()
    }
}
