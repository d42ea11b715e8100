/*
 * Drives the camera module end to end under Robolectric. Each test registers shadow cameras and
 * the camera permission on a Host, calls the module's promise methods through host.call, and
 * checks how each call settles and which events are recorded under cueliveCameraStatus and
 * cueliveStreamStatus. Streaming tests connect to a real loopback TCP listener, so connects,
 * refusals and drops are genuine socket events. Retry delays and timeouts are reached by advancing
 * the main looper's clock. Private members are read through the reflection helpers field and call.
 */
package com.drabenia

import android.Manifest
import android.content.Context
import android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK
import android.hardware.camera2.CameraCharacteristics.LENS_FACING_EXTERNAL
import android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT
import android.hardware.camera2.CameraManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.drabenia.example.Call
import com.drabenia.example.Host
import com.drabenia.example.runMainUntil
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.pedro.encoder.input.sources.video.Camera2Source
import com.pedro.library.generic.GenericStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class TabletCameraTest {
  private val host = Host()
  private val module = host.module
  private val ingest = Listener()
  /**
   * Points at the local listener, so a successful start shows up as a socket in ingest.accepted.
   */
  private val ingestUrl = "rtmp://127.0.0.1:${ingest.port}/live2/key"

  @After fun tearDown() = ingest.close()

  private fun preview(source: String) =
    host.call("preview") { module.startCameraPreview(JavaOnlyMap.of("source", source), it) }

  private fun stream(destination: JavaOnlyMap, quality: String = "720p") =
    host.call("stream") { module.startStream(destination, quality, it) }

  /**
   * Advances the main looper's clock by that many seconds and runs the tasks that fall due, so
   * retry delays and timeouts pass without real waiting.
   */
  private fun idle(seconds: Long) = ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)

  @Test fun previewRunsThroughThePackagesViewManager() {
    host.addCamera("0")
    host.grantCamera()
    val view = host.createPreview()
    val result = preview("AUTO")
    // With only camera "0" registered, AUTO resolves as REAR at 1280x720 and 30 fps.
    assertEquals("{width=1280, height=720, fps=30, codec=preview, source=REAR}", result.value.toString())
    assertEquals(listOf("CONNECTING", "CONNECTED"), host.statuses("cueliveCameraStatus"))
    assertTrue(module.cameraDevice != null)
    // Dropping the view must close the camera device, and a later preview is rejected because no
    // preview view exists.
    host.viewManager.onDropViewInstance(view)
    assertNull(module.cameraDevice)
    assertEquals("Camera preview is not ready yet. Stay on this screen and tap the camera again.", preview("AUTO").message)
  }

  @Test fun listsCamerasAndTheUsbPlaceholder() {
    val usb = Shadow.newInstanceOf(UsbDevice::class.java).also { ReflectionHelpers.setField(it, "mName", "/dev/bus/usb/1/2") }
    shadowOf(host.app.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(usb, true)
    // With no cameras registered, an attached USB device alone yields one placeholder entry.
    val placeholder = host.call("list") { module.listCameraSources(it) }.value as ReadableArray
    assertEquals("[{id=usb, label=USB / OTG camera, facing=USB}]", placeholder.toString())
    host.addCamera("0", LENS_FACING_FRONT)
    host.addCamera("1", LENS_FACING_BACK)
    host.addCamera("2", LENS_FACING_EXTERNAL)
    // The external lens is listed as USB, and the placeholder no longer appears although the USB
    // device is still attached.
    val listed = host.call("list") { module.listCameraSources(it) }.value.toString()
    assertEquals(
      "[{id=0, label=Built-in front camera, facing=FRONT}, {id=1, label=Built-in rear camera, facing=REAR}, " +
        "{id=2, label=USB / OTG camera, facing=USB}]",
      listed,
    )
  }

  @Test fun previewRejections() {
    val view = host.createPreview()
    // Permission is checked before the camera list, so this rejection is about permission even
    // though no camera exists yet.
    assertEquals("Camera permission is required.", preview("REAR").message)
    host.grantCamera()
    assertEquals("No camera found on this tablet.", preview("REAR").message)
    host.addCamera("1", LENS_FACING_FRONT)
    host.viewManager.onDropViewInstance(view)
    val first = Call()
    val second = Call()
    module.startCameraPreview(JavaOnlyMap.of("source", "FRONT"), first)
    module.startCameraPreview(JavaOnlyMap.of("source", "FRONT"), second)
    host.call("stop") { module.stopCameraPreview(it) }
    // A second start rejects the pending first one as replaced, and stop then rejects the one
    // still pending.
    assertEquals("Camera preview replaced." to "Camera preview stopped.", first.message to second.message)
    host.createPreview()
    assertEquals("FRONT", (preview("FRONT").value as ReadableMap).getString("source"))
    module.startCameraPreview(JavaOnlyMap.of("source", "FRONT"), Call())
    host.call("stop") { module.stopCameraPreview(it) }
    // The condition never holds, so this only gives queued main-thread work up to 500 ms to run; a
    // start stopped at once must leave no device open.
    runMainUntil(500) { false }
    assertNull(module.cameraDevice)
  }

  @Test fun cameraIdForPicksBySource() {
    host.addCamera("1", LENS_FACING_FRONT)
    host.addCamera("2", LENS_FACING_EXTERNAL)
    // cameraIdFor is private, so it is invoked by reflection. With front "1" and external "2", USB
    // and AUTO take "2", and REAR has no back lens and also falls back to "2".
    val picks = listOf("USB", "FRONT", "AUTO", "REAR").map { module.call("cameraIdFor", it) }
    assertEquals(listOf("2", "1", "2", "2"), picks)
    shadowOf(host.app.getSystemService(Context.CAMERA_SERVICE) as CameraManager).removeCamera("2")
    // With only the front camera left, USB finds nothing and every other source falls back to "1".
    assertEquals(listOf(null, "1", "1", "1"), listOf("USB", "FRONT", "AUTO", "REAR").map { module.call("cameraIdFor", it) })
  }

  @Test fun goesLiveFromTheTabletCameraAndStops() {
    host.addCamera("0")
    host.grantCamera()
    val started = stream(JavaOnlyMap.of("source", "REAR", "ingestUrl", ingestUrl), "1080p")
    assertTrue(started.describe(), started.settled && !started.rejected)
    // An accepted socket shows that the RTMP client really connected.
    assertTrue(ingest.accepted.poll(5, TimeUnit.SECONDS) != null)
    assertEquals(listOf("CONNECTING", "CONNECTED"), host.statuses("cueliveStreamStatus"))
    assertEquals("CONNECTED", host.statuses("cueliveCameraStatus").last())
    val live = module.field<GenericStream>("stream")
    // The overlay filter is not there at once, so the test waits up to 2 s on the main loop.
    runMainUntil(2_000) { live.glInterface.filters.isNotEmpty() }
    // The overlay image spans the 1920-pixel width of the 1080p frame requested above.
    assertEquals(1920, live.glInterface.filters.single().lastImage!!.width)
    assertTrue(live.field<CueLiveSilenceAudioSource>("audioSource").isRunning())
    host.call("stop") { module.stopStream(it) }
    // Ten seconds of looper time lets the stop finish and emit DISCONNECTED.
    idle(10)
    assertEquals(listOf("CONNECTING", "CONNECTED", "DISCONNECTED"), host.statuses("cueliveStreamStatus"))
  }

  @Test fun destinationErrors() {
    host.addCamera("0")
    assertEquals("Camera permission is required.", stream(JavaOnlyMap.of("ingestUrl", ingestUrl)).message)
    host.grantCamera()
    // A server URL without a stream key does not count as a destination.
    assertEquals("Missing YouTube ingest URL.", stream(JavaOnlyMap.of("serverUrl", "rtmp://127.0.0.1")).message)
    assertEquals("No USB camera is connected to this tablet.", stream(JavaOnlyMap.of("source", "USB", "ingestUrl", ingestUrl)).message)
    // A server URL plus a stream key is accepted in place of an ingest URL.
    val viaKey = stream(JavaOnlyMap.of("source", "REAR", "serverUrl", "rtmp://127.0.0.1:${ingest.port}/live2", "streamKey", "key"))
    assertTrue(viaKey.describe(), viaKey.settled && !viaKey.rejected)
  }

  private fun startAgainstClosedIngest(): Call {
    host.addCamera("0")
    host.grantCamera()
    val call = Call()
    // Nothing listens on closedPort, so the connect is refused and the module goes to RECONNECTING
    // instead of settling.
    module.startStream(JavaOnlyMap.of("ingestUrl", "rtmp://127.0.0.1:${closedPort()}/live2/key"), "720p", call)
    runMainUntil { "RECONNECTING" in host.statuses("cueliveStreamStatus") }
    return call
  }

  @Test fun refusedIngestRetriesUntilTheBudgetIsSpent() {
    val call = startAgainstClosedIngest()
    assertFalse(call.settled)
    // With no retries left, the next refused attempt after the 3 s delay settles the call with a
    // rejection.
    module.field<GenericStream>("stream").streamClient.setReTries(0)
    idle(3)
    runMainUntil { call.settled && "ERROR" in host.statuses("cueliveStreamStatus") }
    assertTrue(call.message!!.contains("refused"))
    assertEquals("ERROR", host.statuses("cueliveStreamStatus").last())
  }

  @Test fun ingestThatNeverConnectsTimesOut() {
    val call = startAgainstClosedIngest()
    // 45 s of looper time passes the start timeout while every connect is still refused.
    idle(45)
    assertEquals("YouTube ingest did not connect in time. Check Wi-Fi and try again.", call.message)
    // A second start while the first is still connecting settles the first.
    val first = Call()
    module.startStream(JavaOnlyMap.of("ingestUrl", "rtmp://127.0.0.1:${closedPort()}/live2/key"), "720p", first)
    // The first scenario already recorded one RECONNECTING, so a count of two means the new start
    // is retrying.
    runMainUntil { host.statuses("cueliveStreamStatus").count { it == "RECONNECTING" } == 2 }
    val second = stream(JavaOnlyMap.of("ingestUrl", ingestUrl))
    assertTrue(second.describe(), second.settled && !second.rejected)
    // Idling past the timeout shows that the first call keeps the replacement message, not the
    // timeout one.
    idle(45)
    assertEquals("Stream start replaced.", first.message)
  }

  @Test fun droppedConnectionReconnects() {
    host.addCamera("0")
    host.grantCamera()
    stream(JavaOnlyMap.of("ingestUrl", ingestUrl))
    // Closing the accepted socket drops the connection from the server side.
    ingest.accepted.poll(5, TimeUnit.SECONDS)!!.close()
    runMainUntil { "RECONNECTING" in host.statuses("cueliveStreamStatus") }
    idle(3)
    assertTrue(ingest.accepted.poll(5, TimeUnit.SECONDS) != null)
    runMainUntil { host.statuses("cueliveStreamStatus").last() == "CONNECTED" }
    assertEquals(listOf("CONNECTING", "CONNECTED", "RECONNECTING", "CONNECTING", "CONNECTED"), host.statuses("cueliveStreamStatus"))
  }

  @Test fun cameraMonitorReportsUnplugAndReplug() {
    host.addCamera("0")
    host.grantCamera()
    stream(JavaOnlyMap.of("source", "REAR", "ingestUrl", ingestUrl))
    val cameras = shadowOf(host.app.getSystemService(Context.CAMERA_SERVICE) as CameraManager)
    cameras.removeCamera("0")
    runMainUntil(1_000) { false }
    assertEquals("DISCONNECTED", host.statuses("cueliveCameraStatus").last())
    // If the camera stays missing for 30 s of looper time, the camera status turns to ERROR.
    idle(30)
    assertEquals("ERROR", host.statuses("cueliveCameraStatus").last())
    host.addCamera("0")
    runMainUntil(1_000) { false }
    assertEquals("CONNECTED", host.statuses("cueliveCameraStatus").last())
    assertEquals("0", (module.field<GenericStream>("stream").videoSource as Camera2Source).cameraId)
  }

  @Test fun silentAudioDeliversStereoPcmUntilStopped() {
    val frames = LinkedBlockingQueue<Pair<ByteArray, Long>>()
    val audio = CueLiveSilenceAudioSource()
    assertTrue(audio.create(44_100, true))
    audio.start { pcm, timeUs -> frames.add(pcm to timeUs) }
    val first = frames.poll(1, TimeUnit.SECONDS)!!
    val second = frames.poll(1, TimeUnit.SECONDS)!!
    audio.stop()
    // 1024 samples x 2 channels x 2 bytes = 4096 bytes, all zero.
    assertEquals(1024 * 2 * 2, first.first.size)
    assertTrue(first.first.all { it.toInt() == 0 })
    // The timestamps step by one frame: 1024 * 1,000,000 / 44,100 = 23,219 µs after integer
    // division.
    assertEquals(1024 * 1_000_000L / 44_100, second.second - first.second)
    // The first sleep lets a frame already in flight arrive before the clear, and the second
    // checks that none arrive after stop.
    Thread.sleep(100)
    frames.clear()
    Thread.sleep(100)
    assertTrue(frames.isEmpty() && !audio.isRunning())
  }

  @Test fun serviceBellPlaysAndResolvesTrue() {
    assertEquals(true, host.call("bell") { module.playServiceBell(it) }.value)
  }
}
