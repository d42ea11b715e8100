/*
 * Settles one RTSP preview attempt from its ExoPlayer's events. Both callbacks first check that
 * the listener's generation is still module.previewGeneration and that its promise is still
 * pending, so events from replaced or stopped attempts are ignored. Reaching the ready state
 * resolves with fixed 1280x720, 30 fps information.
 */
package com.drabenia

import android.view.SurfaceView
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.facebook.react.bridge.Promise

/**
 * Player listener for one RTSP preview attempt. Settles the pending preview
 * promise and retries once with the fallback URL on a player error.
 */
class RtspPreviewListener(
    private val generation: Int,
    private val module: CueLiveVideoPipelineModule,
    private val promise: Promise,
    private val playbackUrl: String,
    private val triedFallback: Boolean,
    private val view: SurfaceView,
) : Player.Listener {

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (generation != module.previewGeneration || module.pendingPreview !== promise) return
        if (playbackState == Player.STATE_READY) {
            module.pendingPreview = null
            module.emitCameraStatus("CONNECTED", source = "RTSP")
            promise.resolve(module.infoMap(1280, 720, 30, "preview", "RTSP"))
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        if (generation != module.previewGeneration || module.pendingPreview !== promise) return
        val fallback = RtspPlayers.fallbackUrl(playbackUrl)
        // The fallback is tried at most once per attempt. If there is no fallback URL, or it has
        // already been used, the player error is turned into a rejection.
        if (!triedFallback && fallback != null) {
            try {
                module.previewPlayer?.release()
            } catch (_: Exception) {
            }
            module.previewPlayer = null
            // The same generation and promise are passed on, so the 20-second timeout from
            // startRtspPreviewWhenReady still covers the retry.
            module.attachRtspPreview(promise, view, generation, fallback, triedFallback = true)
            return
        }
        module.pendingPreview = null
        promise.reject("preview", RtspPlayers.describeError(error))
    }
}
