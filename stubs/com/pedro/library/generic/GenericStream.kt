// Plain stand-in for RootEncoder's GenericStream (an encoder, renderer and RTMP client that is not
// served): it encodes nothing. It drives the sources it is given, connects to the ingest URL's host
// and port over TCP off the main thread and reports that through ConnectChecker; streamClient
// retries after its delay while retries remain.
package com.pedro.library.generic

import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import com.pedro.common.ConnectChecker
import com.pedro.encoder.input.gl.render.filters.`object`.ImageObjectFilterRender
import com.pedro.encoder.input.sources.audio.AudioSource
import com.pedro.encoder.input.sources.video.VideoSource
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI

class GenericStream(
  context: Context,
  private val connectChecker: ConnectChecker,
  val videoSource: VideoSource,
  private val audioSource: AudioSource,
) {
  val glInterface = GlInterface()
  val streamClient = StreamClient()
  @Volatile private var url: String? = null
  @Volatile private var socket: Socket? = null
  @Volatile private var streaming = false

  /**
   * Bitrate is ignored in this stub; the real GenericStream configures its video encoder with it.
   */
  fun prepareVideo(width: Int, height: Int, bitrate: Int, fps: Int) = videoSource.init(width, height, fps, 0)

  fun prepareAudio(sampleRate: Int, isStereo: Boolean, bitrate: Int) = audioSource.create(sampleRate, isStereo)

  fun startStream(url: String) {
    this.url = url
    streaming = true
    if (!videoSource.isRunning()) videoSource.start(SurfaceTexture(0))
    if (!audioSource.isRunning()) audioSource.start { _, _ -> }
    connect()
  }

  private fun connect() {
    val target = url ?: return
    connectChecker.onConnectionStarted(target)
    Thread {
      val s = Socket()
      try {
        val uri = URI(target)
        s.connect(InetSocketAddress(uri.host, if (uri.port == -1) 1935 else uri.port), 5_000)
      } catch (e: Exception) {
        s.close()
        if (streaming) connectChecker.onConnectionFailed(e.message ?: e.toString())
        return@Thread
      }
      if (!streaming) return@Thread s.close()
      socket = s
      connectChecker.onConnectionSuccess()
      // Blocks until the ingest closes the connection or stopStream closes the socket.
      runCatching { while (s.getInputStream().read() != -1) Unit }
      if (socket === s && streaming) {
        socket = null
        s.close()
        connectChecker.onDisconnect()
      }
    }.start()
  }

  fun stopStream() {
    val wasStreaming = streaming
    streaming = false
    streamClient.cancel()
    socket?.close()
    socket = null
    videoSource.stop()
    audioSource.stop()
    if (wasStreaming) connectChecker.onDisconnect()
  }

  /**
   * Does nothing in this stub, unlike the real GenericStream, which stops its preview.
   */
  fun stopPreview() {}

  fun release() {
    videoSource.release()
    audioSource.release()
  }

  class GlInterface {
    val filters = mutableListOf<ImageObjectFilterRender>()
    fun addFilter(filter: ImageObjectFilterRender) { filters.add(filter) }
  }

  inner class StreamClient {
    private val handler = Handler(Looper.getMainLooper())
    @Volatile private var retries = 0

    fun setReTries(count: Int) { retries = count }

    /** Reconnects after [delay] ms and returns true while retries remain; false once spent. */
    fun reTry(delay: Long, reason: String, backupUrl: String?): Boolean {
      if (!streaming || retries <= 0) return false
      retries--
      handler.postDelayed({
        if (streaming) {
          backupUrl?.let { url = it }
          connect()
        }
      }, delay)
      return true
    }

    fun cancel() = handler.removeCallbacksAndMessages(null)
  }
}
