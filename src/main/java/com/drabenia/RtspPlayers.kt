/*
 * Builds Media3 ExoPlayer playback for IP camera RTSP streams and keeps no state, so its functions
 * can be called in any order. playbackUri turns a user-entered URL into an rtsp or rtsps Uri with
 * credentials and an explicit port. player feeds that Uri into an RTSP media source and returns a
 * muted, prepared player that waits to be started. fallbackUrl picks an alternate stream to retry
 * after a failure, and describeError turns a playback exception's messages into user-facing text.
 */
package com.drabenia

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.rtsp.RtspMediaSource

object RtspPlayers {
    private const val USER_AGENT = "LibVLC/3.0.21"

    /** Substream or alternate path to try when the main stream fails. */
    fun fallbackUrl(url: String): String? {
        val trimmed = url.trim()
        // Example: ".../Channels/101" has groups "/Channels/", "1" and "", so it becomes
        // ".../Channels/102"; a trailing slash is kept.
        val ch01 = Regex("""(/Channels/)(\d+)01(/?)$""")
        if (ch01.containsMatchIn(trimmed)) {
            return ch01.replace(trimmed) { m ->
                "${m.groupValues[1]}${m.groupValues[2]}02${m.groupValues[3]}"
            }
        }
        if (trimmed.contains("Preview_01_main", ignoreCase = true)) {
            return trimmed.replace("Preview_01_main", "Preview_01_sub", ignoreCase = true)
        }
        if (trimmed.contains("h264Preview_01_main", ignoreCase = true)) {
            return trimmed.replace("h264Preview_01_main", "h264Preview_01_sub", ignoreCase = true)
        }
        // Every "subtype=0" in the URL is replaced, not just the first.
        if (trimmed.contains("subtype=0", ignoreCase = true)) {
            return trimmed.replace("subtype=0", "subtype=1", ignoreCase = true)
        }
        if (trimmed.endsWith("/stream1", ignoreCase = true)) {
            // The anchored regex changes only a final "/stream1" segment, so "/stream1x" or a
            // "/stream1/" in the middle is left as it is.
            return trimmed.replace(Regex("/stream1$", RegexOption.IGNORE_CASE), "/stream2")
        }
        // Null means no alternate is known, and callers then retry the same URL.
        return null
    }

    fun playbackUri(url: String, username: String?, password: String?): Uri {
        val trimmed = url.trim()
        val scheme = if (trimmed.startsWith("rtsps://", ignoreCase = true)) "rtsps" else "rtsp"
        // The scheme is swapped to http or https only for parsing; the original scheme is restored
        // when the result is built.
        val httpStyle = when {
            trimmed.startsWith("rtsps://", ignoreCase = true) ->
                "https://${trimmed.substringAfter("://")}"
            trimmed.startsWith("rtsp://", ignoreCase = true) ->
                "http://${trimmed.substringAfter("://")}"
            else -> trimmed
        }
        val parsed = Uri.parse(httpStyle)
        val host = parsed.host.orEmpty()
        // With no parsable host, such as input without a scheme, the trimmed text is returned
        // without credentials or a port.
        if (host.isBlank()) return Uri.parse(trimmed)
        // Credentials already in the URL win over the arguments. The arguments are percent-encoded
        // so ':' or '@' in them cannot break the authority, and a null password gives "user:".
        val userInfo = when {
            !parsed.encodedUserInfo.isNullOrBlank() -> parsed.encodedUserInfo
            !username.isNullOrBlank() -> "${Uri.encode(username)}:${Uri.encode(password.orEmpty())}"
            else -> null
        }
        val port = if (parsed.port != -1) parsed.port else if (scheme == "rtsps") 322 else 554
        val authority = buildString {
            if (!userInfo.isNullOrBlank()) {
                append(userInfo)
                append('@')
            }
            append(host)
            append(':')
            append(port)
        }
        return Uri.Builder()
            .scheme(scheme)
            .encodedAuthority(authority)
            .encodedPath(parsed.encodedPath ?: "/")
            .encodedQuery(parsed.encodedQuery)
            .build()
    }

    fun player(
        context: Context,
        url: String,
        username: String?,
        password: String?,
    ): ExoPlayer {
        val mediaUri = playbackUri(url, username, password)
        // hasAuth only feeds the log line, which prints host, port and path but never the
        // credentials.
        val hasAuth = !username.isNullOrBlank() || !mediaUri.encodedUserInfo.isNullOrBlank()
        Log.i(
            "CueLiveVideo",
            "RTSP open ${mediaUri.host}:${mediaUri.port}${mediaUri.encodedPath} auth=$hasAuth",
        )
        val mediaItem = MediaItem.fromUri(mediaUri)
        // RTP is forced over the RTSP TCP connection instead of UDP, with a 30 second timeout.
        val source = RtspMediaSource.Factory()
            .setForceUseRtpTcp(true)
            .setTimeoutMs(30_000L)
            .setUserAgent(USER_AGENT)
            .createMediaSource(mediaItem)

        // Audio is muted and its track disabled so only video is decoded. prepare with
        // playWhenReady false connects, and playback starts once a caller sets a surface and
        // plays.
        return ExoPlayer.Builder(context).build().apply {
            volume = 0f
            trackSelectionParameters = trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
                .build()
            setMediaSource(source)
            playWhenReady = false
            prepare()
        }
    }

    fun describeError(error: PlaybackException): String {
        // Messages come from the exception and up to two cause levels, and null ones are skipped.
        val parts = listOfNotNull(
            error.message,
            error.cause?.message,
            error.cause?.cause?.message,
        )
        val combined = parts.joinToString(" ").lowercase()
        Log.w("CueLiveVideo", "RTSP error: $combined")
        // Branches are checked in order and the first match wins, so a text containing both "403"
        // and "timeout" gets the credentials message.
        return when {
            "401" in combined ||
                "403" in combined ||
                "unauthorized" in combined ||
                "rejected the login" in combined ||
                "bad credentials" in combined -> {
                "The IP camera rejected the credentials (401). Check the username and password."
            }
            "hevc" in combined || "h265" in combined || "h.265" in combined -> {
                "This camera stream is H.265 (unsupported on tablet RTSP). Select H.264 stream in camera settings."
            }
            "timed out" in combined ||
                "timeout" in combined ||
                "network" in combined ||
                "unreachable" in combined ||
                "failed to connect" in combined ||
                "refused" in combined -> {
                "The IP camera did not respond. Check camera IP address and Wi-Fi connection."
            }
            "404" in combined || "not found" in combined -> {
                "The camera stream path was not found (404). Try substream or verify camera RTSP path."
            }
            else -> "Could not open the IP camera stream. Check camera IP, Wi-Fi, and stream path."
        }
    }
}
