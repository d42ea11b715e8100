// Plain stand-in for media3's RTSP source (media3-exoplayer-rtsp is not served), built on the served
// media3 classes. It speaks no RTSP, RTP or H.264: preparing opens a TCP connection to the URI's
// host and port within the factory's timeout; a failure becomes a player error carrying the socket's
// message, and success gives a live source with no tracks, so the player reaches STATE_READY.
package androidx.media3.exoplayer.rtsp

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.util.Util
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.LoadingInfo
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.SampleStream
import androidx.media3.exoplayer.source.SinglePeriodTimeline
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.Allocator
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

class RtspMediaSource private constructor(
  private val mediaItem: MediaItem,
  private val timeoutMs: Long,
) : BaseMediaSource() {
  class Factory {
    private var timeoutMs = 8_000L

    /**
     * This setter and setUserAgent ignore their argument; in media3 they force RTP over TCP and
     * set the user agent.
     */
    fun setForceUseRtpTcp(forceUseRtpTcp: Boolean) = this
    fun setTimeoutMs(timeoutMs: Long) = apply { this.timeoutMs = timeoutMs }
    fun setUserAgent(userAgent: String) = this
    fun createMediaSource(mediaItem: MediaItem) = RtspMediaSource(mediaItem, timeoutMs)
  }

  @Volatile private var error: IOException? = null
  @Volatile private var socket: Socket? = null
  @Volatile private var released = false

  override fun getMediaItem() = mediaItem

  override fun prepareSourceInternal(mediaTransferListener: TransferListener?) {
    released = false
    val handler = Util.createHandlerForCurrentLooper()
    val uri = mediaItem.localConfiguration!!.uri
    Thread {
      val s = Socket()
      try {
        s.connect(InetSocketAddress(uri.host, if (uri.port == -1) 554 else uri.port), timeoutMs.toInt())
      } catch (e: IOException) {
        s.close()
        error = e
        return@Thread
      }
      socket = s
      handler.post {
        // A connection that completes after release is closed rather than left open.
        if (released) s.close() else refreshSourceInfo(SinglePeriodTimeline(C.TIME_UNSET, false, true, true, null, mediaItem))
      }
    }.start()
  }

  override fun maybeThrowSourceInfoRefreshError() {
    error?.let { throw it }
  }

  override fun createPeriod(id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long): MediaPeriod =
    LivePeriod(startPositionUs)

  override fun releasePeriod(mediaPeriod: MediaPeriod) {}

  override fun releaseSourceInternal() {
    released = true
    socket?.close()
    socket = null
  }

  /** A live period with no tracks, always buffered an hour ahead of where it started. */
  private class LivePeriod(private val startPositionUs: Long) : MediaPeriod {
    override fun prepare(callback: MediaPeriod.Callback, positionUs: Long) = callback.onPrepared(this)
    override fun maybeThrowPrepareError() {}
    override fun getTrackGroups(): TrackGroupArray = TrackGroupArray.EMPTY
    override fun selectTracks(
      selections: Array<out ExoTrackSelection?>,
      mayRetainStreamFlags: BooleanArray,
      streams: Array<SampleStream?>,
      streamResetFlags: BooleanArray,
      positionUs: Long,
    ): Long {
      streams.fill(null)
      return positionUs
    }
    override fun discardBuffer(positionUs: Long, toKeyframe: Boolean) {}
    override fun readDiscontinuity() = C.TIME_UNSET
    override fun seekToUs(positionUs: Long) = positionUs
    override fun getAdjustedSeekPositionUs(positionUs: Long, seekParameters: SeekParameters) = positionUs
    override fun getBufferedPositionUs() = startPositionUs + 3_600_000_000L
    override fun getNextLoadPositionUs() = C.TIME_END_OF_SOURCE
    override fun continueLoading(loadingInfo: LoadingInfo) = false
    override fun isLoading() = false
    override fun reevaluateBuffer(positionUs: Long) {}
  }
}
