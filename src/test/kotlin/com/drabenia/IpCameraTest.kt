/*
 * Checks the module's IP camera path against loopback sockets: preview and streaming from an RTSP
 * URL, the fallback to a substream, reconnect pacing, and the helpers that rewrite URLs, add
 * credentials and turn player errors into user messages. A Listener stands in for a reachable
 * camera and the port from closedPort for a dead one. Camera status events are read back from the
 * events the host recorded. Several tests read internal state by name through field, so they
 * depend on those field names staying as they are.
 */
package com.drabenia

import android.graphics.SurfaceTexture
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlayer
import com.drabenia.example.Call
import com.drabenia.example.Host
import com.drabenia.example.runMainUntil
import com.facebook.react.bridge.JavaOnlyMap
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class IpCameraTest {
  private val host = Host()
  private val module = host.module
  private val camera = Listener()
  private val cameraUrl = "rtsp://127.0.0.1:${camera.port}/Streaming/Channels/101"
  private val deadUrl = "rtsp://127.0.0.1:${closedPort()}/Streaming/Channels/101"

  @After fun tearDown() = camera.close()

  /**
   * Every preview passes the same credentials, which playerUri later shows folded into the
   * playback URL.
   */
  private fun preview(url: String) = host.call("preview") {
    module.startCameraPreview(JavaOnlyMap.of("source", "RTSP", "rtspUrl", url, "username", "admin", "password", "pw"), it)
  }

  private fun playerUri() = module.previewPlayer?.currentMediaItem?.localConfiguration?.uri.toString()

  @Test fun previewsAnIpCamera() {
    host.createPreview()
    assertEquals("{width=1280, height=720, fps=30, codec=preview, source=RTSP}", preview(cameraUrl).value.toString())
    assertEquals(listOf("CONNECTING", "CONNECTING", "CONNECTED"), host.statuses("cueliveCameraStatus"))
    assertEquals("rtsp://admin:pw@127.0.0.1:${camera.port}/Streaming/Channels/101", playerUri())
  }

  @Test fun previewTriesTheSubstreamOnceThenRejects() {
    host.createPreview()
    // A blank URL is rejected before any connection is tried.
    assertEquals("No IP camera URL is saved for this table. Set RTSP in Club Admin.", preview(" ").message)
    assertEquals("The IP camera did not respond. Check camera IP address and Wi-Fi connection.", preview(deadUrl).message)
    // After the dead main stream fails, the player is left on the .../102 substream, showing the
    // single fallback was tried before the promise rejected.
    assertTrue(playerUri(), playerUri().endsWith("/Streaming/Channels/102"))
    // A /live path has no substream pattern, so the player stays on that URL.
    preview(deadUrl.replace("/Streaming/Channels/101", "/live"))
    assertTrue(playerUri(), playerUri().endsWith("/live"))
  }

  @Test fun previewWithoutVideoTimesOut() {
    host.createPreview()
    // A listener whose backlog is full drops new connections, so the camera never answers.
    ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { full ->
      val fillers = generateSequence { runCatching { Socket().apply { connect(full.localSocketAddress, 300) } }.getOrNull() }.take(8).toList()
      val call = Call()
      module.startCameraPreview(JavaOnlyMap.of("source", "RTSP", "rtspUrl", "rtsp://127.0.0.1:${full.localPort}/live"), call)
      // Twenty seconds of looper time pass at once, which reaches the preview's no-video timeout
      // without waiting in real time.
      ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS)
      assertEquals("The IP camera did not send video in time. Check Wi-Fi connection; try mainstream or substream.", call.message)
      fillers.forEach { it.close() }
    }
  }

  @Test fun goesLiveFromAnIpCameraAndStopsReconnecting() {
    Listener().use { ingest ->
      val destination = JavaOnlyMap.of("source", "RTSP", "rtspUrl", cameraUrl, "ingestUrl", "rtmp://127.0.0.1:${ingest.port}/live2/k")
      val started = host.call("stream") { module.startStream(destination, "720p", it) }
      assertTrue(started.describe(), started.settled && !started.rejected)
      runMainUntil { "CONNECTED" in host.statuses("cueliveCameraStatus") }
      assertEquals(listOf("CONNECTING", "CONNECTED"), host.statuses("cueliveCameraStatus"))
      // Every camera status event also carries source=RTSP.
      assertTrue(host.events.all { it.first != "cueliveCameraStatus" || it.second.toString().contains("source=RTSP") })
      // The encoder may stop its source and start it again with a new texture.
      val live = module.field<Any>("stream").field<RtspVideoSource>("videoSource")
      // Restarting the same source adds one more CONNECTED and no new CONNECTING.
      live.stop()
      live.start(SurfaceTexture(0))
      runMainUntil(5_000) { host.statuses("cueliveCameraStatus").size == 3 }
      assertEquals(listOf("CONNECTING", "CONNECTED", "CONNECTED"), host.statuses("cueliveCameraStatus"))

      host.call("stop") { module.stopStream(it) }
      val dead = JavaOnlyMap.of("source", "RTSP", "rtspUrl", deadUrl, "ingestUrl", "rtmp://127.0.0.1:${ingest.port}/live2/k")
      host.call("stream") { module.startStream(dead, "720p", it) }
      val source = module.field<Any>("stream").field<RtspVideoSource>("videoSource")
      // With a dead URL the stream's source reports DISCONNECTED and keeps retrying until it is
      // stopped.
      runMainUntil { "DISCONNECTED" in host.statuses("cueliveCameraStatus") }
      host.call("stop") { module.stopStream(it) }
      val before = host.events.size
      // Thirty seconds of looper time would fire any retry still scheduled. An unchanged event
      // count and a null player show that stopStream cancelled them.
      ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
      runMainUntil(300) { false }
      assertEquals(before, host.events.size)
      assertNull(source.field<ExoPlayer?>("player"))
    }
  }

  @Test fun rtspSourceTriesTheSubstreamThenReconnectsWithGrowingDelays() {
    val statuses = mutableListOf<String>()
    // Built directly with a dead URL and no credentials, so every status the source reports is
    // collected in statuses.
    val source = RtspVideoSource(host.app, deadUrl, null, null) { state, _ -> statuses += state }
    source.init(1280, 720, 30, 0)
    source.start(SurfaceTexture(0))
    // The first failure switches to the substream and counts one reconnect attempt.
    runMainUntil { source.field<Int>("reconnectAttempt") == 1 }
    assertTrue(source.field<String>("activePlaybackUrl").endsWith("/102"))
    val opened = mutableListOf<String>()
    for (attempt in 1..17) {
      // Idle time grows with the attempt, capped at 5 s, which is enough to fire each scheduled
      // retry. The URL in use is recorded before waiting for the next attempt count.
      ShadowLooper.idleMainLooper(minOf(attempt, 5).toLong(), TimeUnit.SECONDS)
      opened += source.field<String>("activePlaybackUrl").substringAfterLast('/')
      runMainUntil { source.field<Int>("reconnectAttempt") == attempt + 1 }
    }
    // The first three retries stay on the substream, and the fourth goes back to the main stream.
    assertEquals(listOf("102", "102", "102", "101"), opened.take(4))
    assertEquals(listOf("CONNECTING", "DISCONNECTED"), statuses.take(2))
    assertEquals(1, statuses.count { it == "ERROR" })
    // Each failed try reports DISCONNECTED, and ERROR appears once, after 19 of them.
    assertEquals(19, statuses.takeWhile { it != "ERROR" }.count { it == "DISCONNECTED" })
    source.release()
    ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
    // The loop ended at attempt 18. Ten more seconds after release add none, so no retry survives
    // release.
    assertEquals(18, source.field<Int>("reconnectAttempt"))
  }

  @Test fun fallbackUrlPatterns() {
    val cases = mapOf(
      "rtsp://h/Streaming/Channels/101" to "rtsp://h/Streaming/Channels/102",
      "rtsp://h/Streaming/Channels/1701/" to "rtsp://h/Streaming/Channels/1702/",
      "rtsp://h/Preview_01_main" to "rtsp://h/Preview_01_sub",
      "rtsp://h/h264Preview_01_main" to "rtsp://h/h264Preview_01_sub",
      "rtsp://h/cam/realmonitor?channel=1&subtype=0" to "rtsp://h/cam/realmonitor?channel=1&subtype=1",
      " rtsp://h/Stream1 " to "rtsp://h/stream2",
      "rtsp://h/Streaming/Channels/102" to null,
      "rtsp://h/live" to null,
    )
    // The URL doubles as the assertion message, so a failure names its case.
    cases.forEach { (url, fallback) -> assertEquals(url, fallback, RtspPlayers.fallbackUrl(url)) }
  }

  @Test fun playbackUriRules() {
    fun uri(url: String, user: String? = null, pass: String? = null) = RtspPlayers.playbackUri(url, user, pass).toString()
    // Credentials already in the URL win over the arguments, and the default port 554 is added.
    assertEquals("rtsp://u:p@h:554/a?b=1", uri("rtsp://u:p@h/a?b=1", "x", "y"))
    // The argument credentials are percent-encoded in the user info, and an explicit port is kept.
    assertEquals("rtsp://ad%20min:p%40ss@h:8554/a", uri("rtsp://h:8554/a", "ad min", "p@ss"))
    // A missing password still leaves the colon before the @.
    assertEquals("rtsp://admin:@h:554", uri("rtsp://h", "admin"))
    // The scheme is lowercased, and rtsps gets port 322 when none is given.
    assertEquals("rtsps://h:322/a", uri("RTSPS://h:322/a"))
    assertEquals("rtsps://h:322/a", uri("rtsps://h/a"))
    // Without a host, no credentials are added.
    assertEquals("rtsp:///path", uri("rtsp:///path", "u", "p"))
  }

  @Test fun describeErrorClasses() {
    // Builds a PlaybackException whose cause chain holds up to two IOException messages, so the
    // cases show how deep in the chain a message is still recognised.
    fun describe(message: String, cause: String? = null, inner: String? = null) = RtspPlayers.describeError(
      PlaybackException(message, cause?.let { IOException(it, inner?.let { m -> IOException(m) }) }, PlaybackException.ERROR_CODE_IO_UNSPECIFIED),
    )
    // The 401 in the inner cause wins, even though the outer cause says timed out.
    assertEquals("The IP camera rejected the credentials (401). Check the username and password.", describe("Source error", "timed out", "401 Unauthorized"))
    assertEquals("This camera stream is H.265 (unsupported on tablet RTSP). Select H.264 stream in camera settings.", describe("HEVC decoder"))
    assertEquals("The IP camera did not respond. Check camera IP address and Wi-Fi connection.", describe("Source error", "Connection refused"))
    assertEquals("The camera stream path was not found (404). Try substream or verify camera RTSP path.", describe("404 Not Found"))
    assertEquals("Could not open the IP camera stream. Check camera IP, Wi-Fi, and stream path.", describe("Source error"))
  }
}
