package com.drabenia.example

import android.Manifest
import android.app.Application
import android.content.Context
import android.graphics.PixelFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.ImageReader
import android.os.Looper
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.drabenia.CueLivePreviewViewManager
import com.drabenia.CueLiveVideoPipelineModule
import com.drabenia.CueLiveVideoPipelinePackage
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.uimanager.ThemedReactContext
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSurfaceView

/**
 * The React Native host's part under Robolectric: the bridge context with an event emitter, the
 * registered package, its module and view manager, and the tablet's cameras and permission.
 */
class Host(private val print: Boolean = false) {
  /**
   * Each entry is an event name and its data, in the order they were emitted.
   */
  val app: Application = RuntimeEnvironment.getApplication()
  /**
   * Thread-safe list, so the emitter can be called off the test thread while a test reads the
   * events.
   */
  val events = CopyOnWriteArrayList<Pair<String, Any?>>()
  val context = ReactApplicationContext(app).apply {
    eventEmitter = DeviceEventManagerModule.RCTDeviceEventEmitter { name, data ->
      events += name to data
      if (print) println("event $name $data")
    }
  }
  private val reactPackage = CueLiveVideoPipelinePackage()
  /**
   * Both come from one package instance, which gives the view manager this same module; single()
   * fails if either list ever holds more than one entry.
   */
  val module = reactPackage.createNativeModules(context).single() as CueLiveVideoPipelineModule
  val viewManager = reactPackage.createViewManagers(context).single() as CueLivePreviewViewManager

  /** Creates the preview view as React Native would and lays it out as a window would. */
  fun createPreview(): SurfaceView =
    viewManager.createView(ThemedReactContext(context, app)).apply { layout(0, 0, 1280, 720) }

  fun addCamera(id: String, lensFacing: Int = CameraCharacteristics.LENS_FACING_BACK) {
    // Only the lens direction is set; every other characteristic keeps its shadow default.
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, lensFacing)
    shadowOf(app.getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera(id, characteristics)
  }

  fun grantCamera() = shadowOf(app).grantPermissions(Manifest.permission.CAMERA)

  /** Calls a module method with a promise and runs the main looper until it settles. */
  fun call(name: String, timeoutMs: Long = 30_000, method: (Promise) -> Unit): Call {
    // The promise handed to the module; a call that outlives the timeout comes back still pending,
    // without failing here.
    val call = Call()
    method(call)
    runMainUntil(timeoutMs) { call.settled }
    if (print) println("$name -> ${call.describe()}")
    return call
  }
}

/** A promise as the JavaScript side sees it: settled once, with a value or a code and message. */
class Call : Promise {
  /**
   * Volatile so a settle from another thread is seen by the polling loop.
   */
  @Volatile var settled = false
  @Volatile var value: Any? = null
  @Volatile var message: String? = null
  @Volatile var rejected = false

  override fun resolve(value: Any?) = settle(value, null, false)
  /**
   * The rejection code is dropped; only the message is kept.
   */
  override fun reject(code: String, message: String?) = settle(null, message, true)
  override fun reject(code: String, message: String?, throwable: Throwable?) = settle(null, message, true)

  private fun settle(value: Any?, message: String?, rejected: Boolean) {
    // Only the first settle counts; later resolves or rejects are ignored.
    if (settled) return
    this.value = value
    this.message = message
    this.rejected = rejected
    settled = true
  }

  fun describe() = when {
    !settled -> "pending"
    rejected -> "rejected: $message"
    else -> "resolved: $value"
  }
}

/** Runs the main looper, its clock moving with real time, until [done] or the timeout. */
fun runMainUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
  // Each pass advances the looper clock 10 ms and sleeps 10 ms, so delayed main-thread work fires
  // at roughly real time.
  val end = System.currentTimeMillis() + timeoutMs
  while (!done() && System.currentTimeMillis() < end) {
    ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
    Thread.sleep(10)
  }
  // One last idle runs whatever is due, even after a timeout.
  shadowOf(Looper.getMainLooper()).idle()
}

/** The window's part that Robolectric leaves out: a SurfaceView holder with a valid surface. */
@Implements(SurfaceView::class)
class WindowSurfaceView : ShadowSurfaceView() {
  private val holder = object : FakeSurfaceHolder() {
    // A 1280x720 reader supplies a real Surface, the same size createPreview lays the view out at.
    private val surface = ImageReader.newInstance(1280, 720, PixelFormat.RGBA_8888, 2).surface
    override fun getSurface() = surface
  }

  @Implementation
  override fun getHolder(): SurfaceHolder = holder
}
