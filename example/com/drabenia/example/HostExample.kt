/*
 * Drives the module through one whole session the way the app would: it lists cameras, starts the
 * preview, pushes a scoreboard, goes live, then stops both, printing each call's outcome and every
 * emitted event. Settings come from system properties. Any URL not given points at a loopback
 * ServerSocket that nothing reads from, so the run needs no real camera or server. Each call runs
 * the main looper until its promise settles, so the steps happen strictly in order.
 */
package com.drabenia.example

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * One run of the module as the app uses it, under Robolectric:
 * mvn test -Dtest=HostExample [-Dsource=AUTO|REAR|FRONT|USB|RTSP] [-DrtspUrl=...] [-DingestUrl=...]
 * [-Dhome=...] [-Daway=...] [-DhomeScore=...] [-DawayScore=...] [-DraceTo=...] [-Dgame=...]
 * Without a URL, a TCP listener on 127.0.0.1 stands in for the ingest (and for the IP camera).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostExample {
  @Test
  fun run() {
    val host = Host(print = true)
    host.addCamera("0")
    host.grantCamera()
    val preview = host.createPreview()
    val listeners = mutableListOf<ServerSocket>()
    // Port 0 lets the system pick a free port. The socket is kept in listeners so it stays open
    // for the whole run and is closed at the end.
    fun localUrl(scheme: String, path: String) =
      ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also { listeners += it }
        .let { "$scheme://127.0.0.1:${it.localPort}$path" }
    val source = System.getProperty("source", "AUTO")
    val rtspUrl = System.getProperty("rtspUrl")
      ?: if (source == "RTSP") localUrl("rtsp", "/Streaming/Channels/101") else ""
    val ingestUrl = System.getProperty("ingestUrl") ?: localUrl("rtmp", "/live2/example-key")
    val overlay = JavaOnlyMap.of(
      "sides", JavaOnlyArray.of(
        JavaOnlyMap.of("name", System.getProperty("home", "Ana Lopez"), "score", System.getProperty("homeScore", "3").toDouble()),
        JavaOnlyMap.of("name", System.getProperty("away", "Ben Carter"), "score", System.getProperty("awayScore", "2").toDouble()),
      ),
      "raceTo", System.getProperty("raceTo", "7").toDouble(),
      "game", System.getProperty("game", "9-Ball"),
      "clubName", System.getProperty("clubName", "Corner Pocket"),
      "tableLabel", System.getProperty("tableLabel", "Table 3"),
    )

    host.call("listCameraSources") { host.module.listCameraSources(it) }
    host.call("startCameraPreview") {
      host.module.startCameraPreview(JavaOnlyMap.of("source", source, "rtspUrl", rtspUrl), it)
    }
    host.call("updateOverlay") { host.module.updateOverlay(overlay, it) }
    host.call("startStream") {
      host.module.startStream(JavaOnlyMap.of("source", source, "rtspUrl", rtspUrl, "ingestUrl", ingestUrl), "720p", it)
    }
    host.call("stopStream") { host.module.stopStream(it) }
    host.call("stopCameraPreview") { host.module.stopCameraPreview(it) }
    // Half a second more of looper time lets work posted by the stop calls run before the preview
    // view is dropped.
    runMainUntil(500) { false }
    host.viewManager.onDropViewInstance(preview)
    listeners.forEach { it.close() }
  }
}
