/*
 * Gives React Native a camera preview, a live RTMP stream with a drawn score overlay, IP camera
 * lookup and a bell sound. The preview runs through pendingPreview: startPreviewWhenReady polls
 * until the SurfaceView is usable, then either plays an RTSP URL in an ExoPlayer or opens Camera2
 * on its own thread, and previewGeneration makes results from replaced attempts be ignored.
 * startStream releases the preview and builds a GenericStream whose start promise the
 * ConnectChecker callbacks or a 45-second timer settle. Overlay fields from startStream and
 * updateOverlay are drawn by paintOverlay into one image filter, with repaint requests merged by
 * scheduleOverlayPaint.
 */
package com.drabenia

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.usb.UsbManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.core.content.ContextCompat
import androidx.media3.exoplayer.ExoPlayer
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.pedro.common.ConnectChecker
import com.pedro.encoder.input.gl.render.filters.`object`.ImageObjectFilterRender
import com.pedro.encoder.input.sources.video.Camera2Source
import com.pedro.encoder.input.video.CameraHelper
import com.pedro.encoder.utils.gl.TranslateTo
import com.pedro.library.generic.GenericStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

class CueLiveVideoPipelineModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext), ConnectChecker {
  /**
   * Holds the most recently constructed module so requestOverlayRepaint works without a reference.
   * init sets it, and onCatalystInstanceDestroy clears it only while it still refers to that
   * module.
   */
  companion object {
    @Volatile
    private var instance: CueLiveVideoPipelineModule? = null

    fun requestOverlayRepaint() {
      instance?.apply {
        // Emptying lastPaintKey makes the next paintOverlay redraw even though no overlay field
        // changed.
        lastPaintKey = ""
        scheduleOverlayPaint()
      }
    }
  }

  init {
    instance = this
  }

  /**
   * The preview and stream React methods post their work here, and the background threads post
   * their promise results back through it. This keeps those fields changing on the main thread.
   */
  private val main = Handler(Looper.getMainLooper())

  private var stream: GenericStream? = null
  /**
   * Non-null only while a stream start waits for its connection. It is cleared by whichever
   * happens first: onConnectionSuccess, a final onConnectionFailed, the 45-second timer, or a
   * replacing start.
   */
  private var streamPromise: Promise? = null
  /**
   * The preview call not yet settled. Each settling path nulls it before resolving or rejecting.
   * failPreview, the RTSP timeout and RtspPreviewListener compare against it by identity, so an
   * outdated attempt cannot settle a newer promise.
   */
  internal var pendingPreview: Promise? = null
  internal var previewPlayer: ExoPlayer? = null
  private var previewView: SurfaceView? = null
  /**
   * RTSP selects the ExoPlayer path. cameraIdFor gives USB, FRONT and AUTO their own choices and
   * treats any other value as a rear camera.
   */
  internal var currentSource = "AUTO"
  private var rtspUrl = ""
  private var rtspUsername = ""
  private var rtspPassword = ""

  private var cameraManager: CameraManager? = null
  internal var cameraDevice: CameraDevice? = null
  private var captureSession: CameraCaptureSession? = null
  private var cameraThread: HandlerThread? = null
  private var cameraHandler: Handler? = null
  /**
   * The id and source being watched by the availability callback. Both are null whenever no
   * monitor is registered.
   */
  private var monitoredCameraId: String? = null
  private var monitoredCameraSource: String? = null
  private var cameraAvailabilityCallback: CameraManager.AvailabilityCallback? = null
  /**
   * Pending 30-second check that reports ERROR if a camera that vanished has not come back. It is
   * cancelled when the camera reappears or monitoring stops.
   */
  private var cameraUnavailableRunnable: Runnable? = null
  /**
   * Set by stopStream and cleared by startStream. While it is true, connection failures and
   * disconnects are not retried.
   */
  @Volatile
  private var intentionalStop = false

  private var overlaySides: List<ScoreOverlay.Side> = listOf(
    ScoreOverlay.Side("Player 1", 0),
    ScoreOverlay.Side("Player 2", 0),
  )
  private var overlayRace = 9
  private var overlayGame = "9-Ball"
  private var overlayClub = ""
  private var overlayTable = ""
  private var overlayClubLogoUrl = ""
  private var overlayTimeout = ""
  private var overlayPaused = false
  /**
   * Passed straight to the overlay drawing; updateOverlay resets it to CONNECTED when the key is
   * absent.
   */
  private var overlayCameraStatus = "CONNECTED"
  private var overlayWinner: ScoreOverlay.WinnerInfo? = null
  /**
   * Text key of the overlay state last drawn. A computed key always contains separators, so
   * resetting this to empty forces the next paint to draw.
   */
  private var lastPaintKey = ""
  @Volatile
  private var paintPending = false
  private var overlayFilter: ImageObjectFilterRender? = null
  private var overlayBitmap: Bitmap? = null
  @Volatile
  private var clubLogo: Bitmap? = null
  /**
   * Paints are suppressed until this is set, either 80 ms after startStream or when the connection
   * succeeds.
   */
  @Volatile
  private var overlayReady = false
  /**
   * Size of the overlay image. startStream sets it to match the encoder, either 1920x1080 or
   * 1280x720.
   */
  private var streamWidth = 1280
  private var streamHeight = 720

  override fun onCatalystInstanceDestroy() {
    super.onCatalystInstanceDestroy()
    if (instance === this) {
      instance = null
    }
  }

  override fun getName() = "CueLiveVideoPipeline"

  /**
   * The payload is built on the caller's thread and the emit is posted to the main thread. The
   * event is dropped when no React instance is active, and emit exceptions are ignored. A blank
   * error is left out of the payload rather than sent empty.
   */
  internal fun emitCameraStatus(status: String, error: String? = null, source: String = currentSource) {
    val payload = Arguments.createMap().apply {
      putString("status", status)
      putString("source", source)
      error?.takeIf { it.isNotBlank() }?.let { putString("error", it) }
    }
    main.post {
      try {
        if (reactContext.hasActiveReactInstance()) {
          reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("cueliveCameraStatus", payload)
        }
      } catch (_: Exception) {
      }
    }
  }

  /**
   * Same posting and dropping rules as emitCameraStatus, but the payload has no source field.
   */
  private fun emitStreamStatus(status: String, error: String? = null) {
    val payload = Arguments.createMap().apply {
      putString("status", status)
      error?.takeIf { it.isNotBlank() }?.let { putString("error", it) }
    }
    main.post {
      try {
        if (reactContext.hasActiveReactInstance()) {
          reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("cueliveStreamStatus", payload)
        }
      } catch (_: Exception) {
      }
    }
  }

  /**
   * Restarts a waiting preview once its surface exists or gets a real size. Attempt 0 gives the
   * polling a fresh budget of retries.
   */
  private val holderCallback = object : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
      if (pendingPreview != null) startPreviewWhenReady(0)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
      // Only a valid surface with positive size is worth retrying, since any other state would
      // fail surfaceReady again.
      if (pendingPreview != null && holder.surface.isValid && width > 0 && height > 0) {
        startPreviewWhenReady(0)
      }
    }

    // The Camera2 session targets this surface, so the device and session are closed with it.
    override fun surfaceDestroyed(holder: SurfaceHolder) { closeCamera2() }
  }

  /**
   * Moves the holder callback from the previous view to this one; attaching the same view twice
   * does nothing. A preview request that arrived before the view starts here if the surface is
   * already usable.
   */
  fun attachPreview(view: SurfaceView) {
    if (previewView === view) return
    previewView?.holder?.removeCallback(holderCallback)
    previewView = view
    view.holder.addCallback(holderCallback)
    if (surfaceReady(view) && pendingPreview != null) startPreviewWhenReady(0)
  }

  /**
   * Only the currently attached view is detached. Cleanup touches main-thread state, so it runs
   * directly on the main looper and is posted from anywhere else.
   */
  fun detachPreview(view: SurfaceView) {
    if (previewView !== view) return
    view.holder.removeCallback(holderCallback)
    val cleanup = {
      closeRtspPreview()
      closeCamera2()
      previewView = null
    }
    if (Looper.myLooper() == Looper.getMainLooper()) cleanup() else main.post(cleanup)
  }

  @ReactMethod
  fun listCameraSources(promise: Promise) {
    // Runs synchronously on the bridge thread, since enumerating camera ids needs no network.
    try { promise.resolve(enumerateSources()) }
    catch (e: Exception) { promise.reject("camera_list", e.message, e) }
  }

  @ReactMethod
  fun discoverIpCameras(promise: Promise) {
    // Discovery runs on a new thread so network waits do not block the bridge. Results are sent as
    // their toString() text, and both outcomes are delivered on the main thread.
    Thread {
      try {
        val results = OnvifDiscovery.discover(reactContext)
        main.post { promise.resolve(results.toString()) }
      } catch (e: Exception) {
        main.post {
          promise.reject(
            "onvif_discover",
            e.message ?: "Could not find cameras on Wi-Fi.",
            e,
          )
        }
      }
    }.start()
  }

  @ReactMethod
  fun resolveIpCameraStream(config: ReadableMap, promise: Promise) {
    Thread {
      try {
        val host = if (config.hasKey("host")) config.getString("host")?.trim().orEmpty() else ""
        if (host.isBlank()) {
          main.post { promise.reject("onvif_resolve", "Camera host is missing.") }
          return@Thread
        }
        val username = if (config.hasKey("username")) config.getString("username")?.trim().orEmpty() else ""
        // Host and username are trimmed, but the password is passed through with any surrounding
        // spaces.
        val password = if (config.hasKey("password")) config.getString("password").orEmpty() else ""
        val xaddr = if (config.hasKey("xaddr")) config.getString("xaddr") else null
        val manufacturer = if (config.hasKey("manufacturer")) config.getString("manufacturer") else null
        val onvifUrl = OnvifDiscovery.resolveStream(host, xaddr, username, password, manufacturer)
        // Candidate order is the ONVIF-resolved URL and its fallback first, then each guessed URL
        // followed by its own fallback. For example, [onvif, onvifFallback, guess1,
        // guess1Fallback].
        val candidates = mutableListOf<String>()
        if (!onvifUrl.isNullOrBlank()) {
          candidates += onvifUrl
          RtspPlayers.fallbackUrl(onvifUrl)?.let { candidates += it }
        }
        OnvifDiscovery.candidateRtspUrls(host, manufacturer).forEach { candidate ->
          candidates += candidate
          RtspPlayers.fallbackUrl(candidate)?.let { candidates += it }
        }
        // distinct() keeps the first occurrence of each URL, so rtspUrl is the ONVIF answer
        // whenever one was found, and a guess that repeats it moves nowhere.
        val unique = candidates.distinct()
        if (unique.isEmpty()) {
          main.post {
            promise.reject(
              "onvif_resolve",
              "Could not get an RTSP URL from this camera.",
            )
          }
          return@Thread
        }
        val candidateArray = Arguments.createArray().apply {
          unique.forEach { pushString(it) }
        }
        val result = Arguments.createMap().apply {
          putString("rtspUrl", unique.first())
          putString("host", host)
          putArray("candidates", candidateArray)
        }
        main.post { promise.resolve(result) }
      } catch (e: Exception) {
        main.post {
          promise.reject("onvif_resolve", e.message ?: "Could not resolve camera stream.", e)
        }
      }
    }.start()
  }

  @ReactMethod
  fun startCameraPreview(config: ReadableMap, promise: Promise) {
    // A newer request rejects the previous pending promise before taking its place, so at most one
    // preview promise is outstanding. Absent keys reset the source to AUTO and the RTSP fields to
    // empty rather than keeping earlier values.
    main.post {
      pendingPreview?.reject("preview", "Camera preview replaced.")
      currentSource = config.optString("source", "AUTO")
      rtspUrl = config.optString("rtspUrl", "")
      rtspUsername = config.optString("username", "")
      rtspPassword = config.optString("password", "")
      emitCameraStatus("CONNECTING", source = currentSource)
      pendingPreview = promise
      // Starts polling at attempt 0: up to 80 retries 50 ms apart, about 4 seconds, before giving
      // up on the surface.
      startPreviewWhenReady(0)
    }
  }

  @ReactMethod
  fun stopCameraPreview(promise: Promise) {
    main.post {
      pendingPreview?.reject("preview", "Camera preview stopped.")
      pendingPreview = null
      // A camera that opens after the stop belongs to a stale generation and is closed on open.
      previewGeneration++
      closeRtspPreview()
      closeCamera2()
      promise.resolve(null)
    }
  }

  @ReactMethod
  fun startStream(destination: ReadableMap, quality: String, promise: Promise) {
    main.post {
      try {
        // The preview and its monitor are released first so the stream's own source does not
        // compete with the preview for the camera.
        stopLocalCameraMonitor()
        closeRtspPreview()
        closeCamera2()
        // Unlike startCameraPreview, absent keys keep the previously saved source and RTSP values.
        currentSource = destination.optString("source", currentSource)
        rtspUrl = destination.optString("rtspUrl", rtspUrl)
        rtspUsername = destination.optString("username", rtspUsername)
        rtspPassword = destination.optString("password", rtspPassword)
        // Overlay fields change only when the key is present and non-null. A blank game name keeps
        // the current game.
        if (destination.hasKey("game") && !destination.isNull("game")) {
          destination.getString("game")?.trim()?.takeIf { it.isNotBlank() }?.let { overlayGame = it }
        }
        if (destination.hasKey("sides") && !destination.isNull("sides")) {
          overlaySides = parseSides(destination)
        }
        if (destination.hasKey("raceTo") && !destination.isNull("raceTo")) {
          // JavaScript numbers arrive as doubles and are truncated. For example, 9.0 becomes 9 and
          // 7.6 becomes 7.
          overlayRace = destination.getDouble("raceTo").toInt()
        }
        if (destination.hasKey("clubName") && !destination.isNull("clubName")) {
          overlayClub = destination.getString("clubName") ?: overlayClub
        }
        if (destination.hasKey("tableLabel") && !destination.isNull("tableLabel")) {
          overlayTable = destination.getString("tableLabel") ?: overlayTable
        }
        // This check, the USB check and the URL check all throw before the old stream is released
        // at the stop below, so a bad request leaves a running stream untouched.
        if (currentSource == "RTSP" && rtspUrl.isBlank()) {
          throw IllegalStateException("No IP camera URL is saved for this table. Set RTSP in Club Admin.")
        }
        val isRtsp = currentSource == "RTSP"
        if (!isRtsp) ensurePermissions(needCamera = true, needMic = false)
        if (!isRtsp && currentSource == "USB" && firstUsbCameraId() == null) {
          throw IllegalStateException("No USB camera is connected to this tablet.")
        }
        val ingest = destination.optString("ingestUrl", "")
        val url = ingest.ifBlank {
          val s = destination.optString("serverUrl", "")
          val k = destination.optString("streamKey", "")
          if (s.isBlank() || k.isBlank()) throw IllegalArgumentException("Missing YouTube ingest URL.")
          "$s/$k"
        }
        // Any quality string containing 1080 selects 1920x1080 at 4.5 Mb/s. Everything else,
        // including an empty string, gets 1280x720 at 2.5 Mb/s.
        val hd = quality.contains("1080")
        val width = if (hd) 1920 else 1280
        val height = if (hd) 1080 else 720
        val bitrate = if (hd) 4_500_000 else 2_500_000

        intentionalStop = false
        // A start still connecting is replaced here, so its caller is settled rather than left
        // waiting on a timer that no longer matches.
        streamPromise?.reject("stream", "Stream start replaced.")
        streamPromise = null
        stream?.stopStream(); stream?.stopPreview(); stream?.release()
        // The old filter was added to the released stream's GL pipeline, so it is forgotten and
        // the next paint creates one on the new stream.
        overlayFilter = null; overlayReady = false; overlayWinner = null; lastPaintKey = ""
        val media = if (isRtsp) {
          // Blank credentials are passed as null. The source's status reports become camera status
          // events tagged RTSP, and errors are also logged.
          RtspVideoSource(reactContext, rtspUrl, rtspUsername.takeIf { it.isNotBlank() }, rtspPassword.takeIf { it.isNotBlank() }) { status, error ->
            if (status == "ERROR") Log.e("CueLiveVideo", error ?: "RTSP camera failed")
            emitCameraStatus(status, error, "RTSP")
          }
        } else {
          Camera2Source(reactContext)
        }
        // Silent audio source so the stream always carries an audio track.
        val audioSource = CueLiveSilenceAudioSource()
        // This module is the ConnectChecker, so the connection callbacks below settle
        // streamPromise and emit stream status.
        val newStream = GenericStream(reactContext, this, media, audioSource)
        stream = newStream
        streamWidth = width
        streamHeight = height
        if (!newStream.prepareVideo(width, height, bitrate, 30)) throw IllegalStateException("Could not prepare video.")
        if (!newStream.prepareAudio(44_100, true, 128_000)) throw IllegalStateException("Could not prepare silent audio.")
        // Sets the retry budget that the reTry calls in onConnectionFailed and onDisconnect draw
        // from.
        newStream.streamClient.setReTries(15)
        // Stored before startStream so a connection callback fired during or right after the call
        // finds the promise.
        streamPromise = promise
        newStream.startStream(url)
        // Camera sources get their facing applied, an availability monitor and an immediate
        // CONNECTED event. An RTSP source reports its own status through the callback given above.
        if (!isRtsp) {
          try { applyFacing(newStream, currentSource) } catch (e: Exception) { Log.w("CueLiveVideo", "Camera facing: ${e.message}") }
          startLocalCameraMonitor(currentSource)
          emitCameraStatus("CONNECTED", source = currentSource)
        }
        // After 80 ms the overlay is allowed to paint even if the connection has not succeeded
        // yet.
        main.postDelayed({
          overlayReady = true
          scheduleOverlayPaint()
        }, 80)
        // Acts only if this call's promise is still waiting, which makes it a no-op after success,
        // final failure or a newer start. It tears down only this stream and clears the field only
        // if it still holds it.
        main.postDelayed(
          {
            if (streamPromise === promise) {
              streamPromise = null
              try {
                newStream.stopStream()
                newStream.stopPreview()
                newStream.release()
              } catch (_: Exception) {
              }
              if (stream === newStream) stream = null
              promise.reject(
                "stream",
                "YouTube ingest did not connect in time. Check Wi-Fi and try again.",
              )
            }
          },
          45_000,
        )
      } catch (e: Exception) {
        // A call that fails before replacing the running start leaves that start's promise alone.
        if (streamPromise === promise) streamPromise = null
        // friendly maps preview-type messages to a readable text. A blank or null message falls
        // back to a generic one.
        promise.reject("stream", friendly(e.message) ?: "Could not start the live encoder.", e)
      }
    }
  }

  @ReactMethod
  fun updateOverlay(info: ReadableMap, promise: Promise) {
    // Sides, raceTo, game, club and table keep their previous values when absent. Timeout, paused,
    // cameraStatus and winner are rebuilt on every call, so leaving them out clears them or resets
    // them to CONNECTED.
    overlaySides = parseSides(info)
    overlayRace = if (info.hasKey("raceTo") && !info.isNull("raceTo")) info.getDouble("raceTo").toInt() else overlayRace
    overlayGame = info.optString("game", overlayGame)
    overlayClub = info.optString("clubName", overlayClub)
    overlayTable = info.optString("tableLabel", overlayTable)
    overlayTimeout = parseTimeout(info)
    overlayPaused = info.hasKey("paused") && !info.isNull("paused") && info.getBoolean("paused")
    overlayCameraStatus = info.optString("cameraStatus", "CONNECTED")
    overlayWinner = parseWinner(info)
    val logoUrl = info.optString("clubLogoUrl", "")
    // The logo is refetched only when the URL changes, and an empty URL clears it.
    if (logoUrl != overlayClubLogoUrl) {
      overlayClubLogoUrl = logoUrl
      loadClubLogo(logoUrl)
    }
    // Resolves at once. Drawing happens later on the main thread and only while a stream exists.
    scheduleOverlayPaint()
    promise.resolve(null)
  }

  @ReactMethod
  fun playServiceBell(promise: Promise) {
    // Plays two tones on a new thread, sleeping 20 ms longer than each tone so they do not
    // overlap. It resolves true, or false on any failure, and never rejects. The generator is
    // released in finally.
    Thread {
      var tone: ToneGenerator? = null
      try {
        tone = ToneGenerator(AudioManager.STREAM_MUSIC, 92)
        tone.startTone(ToneGenerator.TONE_CDMA_PIP, 130)
        Thread.sleep(150)
        tone.startTone(ToneGenerator.TONE_PROP_ACK, 280)
        Thread.sleep(300)
        promise.resolve(true)
      } catch (_: Exception) {
        promise.resolve(false)
      } finally {
        try {
          tone?.release()
        } catch (_: Exception) {
        }
      }
    }.start()
  }

  @ReactMethod
  fun stopStream(promise: Promise) {
    main.post {
      try {
        // Set before stopStream() below so the disconnect it causes is reported as DISCONNECTED
        // instead of being retried.
        intentionalStop = true
        // A paint that is already queued finds stream null and returns. Clearing the flag lets the
        // next stream schedule its own paint.
        paintPending = false
        stopLocalCameraMonitor()
        stream?.stopStream(); stream?.stopPreview(); stream?.release(); stream = null
        overlayFilter = null; overlayReady = false; overlayWinner = null; lastPaintKey = ""; overlayBitmap = null; clubLogo = null
        // Clearing the URL makes a logo load still in flight discard its result, and lets the same
        // URL be loaded again on the next stream.
        overlayClubLogoUrl = ""
        overlayCameraStatus = "CONNECTED"
        ScoreOverlay.release()
        promise.resolve(null)
      } catch (e: Exception) { promise.reject("stream_stop", e.message, e) }
    }
  }

  private fun scheduleOverlayPaint() {
    // Merges requests: while a paint is posted, later calls return at once and that paint reads
    // the latest fields when it runs. The flag is cleared before painting, so a change made during
    // the paint schedules another one.
    if (paintPending) return
    paintPending = true
    main.post {
      paintPending = false
      try { paintOverlay() } catch (e: Exception) { Log.w("CueLiveVideo", "overlay paint: ${e.message}") }
    }
  }

  private fun paintOverlay() {
    // Draws only while a stream exists and overlayReady is set.
    val stream = stream ?: return
    if (!overlayReady) return
    // For example, a winner named Player 1 with score 9-7 contributes "Player 1:9-7", and no
    // winner contributes an empty part.
    val winnerKey = overlayWinner?.let { "${it.name}:${it.score}" } ?: ""
    // The key holds every field the image depends on. It records only whether a logo is present,
    // not which one, so loadClubLogo clears lastPaintKey itself when the bitmap changes.
    val key = overlaySides.joinToString { "${it.name}:${it.score}:${it.breakAndRuns}:${it.goldenBreaks}:${it.runouts}:${it.rackScore}:${it.pocketedBalls.joinToString(",")}:${it.countryCode}:${it.flag}" } +
      "|$overlayRace|$overlayGame|$overlayClub|$overlayTable|$overlayTimeout|$overlayPaused|$overlayCameraStatus|$winnerKey|${clubLogo != null}"
    // The filter check makes a new stream redraw unchanged state, because its filter starts out
    // null.
    if (key == lastPaintKey && overlayFilter != null) return

    try {
      ScoreOverlay.load(reactContext)
      val image = ScoreOverlay.draw(
        streamWidth,
        streamHeight,
        overlaySides,
        overlayRace,
        overlayGame,
        overlayClub,
        overlayTable,
        clubLogo,
        overlayTimeout,
        overlayPaused,
        overlayCameraStatus,
        overlayWinner,
      )
      // The filter is created on the first paint for each stream and reused afterwards, so later
      // paints only swap its image.
      val filter = overlayFilter ?: ImageObjectFilterRender().also {
        stream.glInterface.addFilter(it)
        it.setScale(100f, 100f)
        it.setPosition(TranslateTo.CENTER)
        overlayFilter = it
      }
      filter.setImage(image)
      overlayBitmap = image
      lastPaintKey = key
    } catch (e: Exception) { Log.w("CueLiveVideo", "overlay paint: ${e.message}") }
  }

  private fun loadClubLogo(url: String) {
    // A blank URL clears the logo and the cached mark and forces an immediate repaint without any
    // network access.
    if (url.isBlank()) {
      clubLogo = null
      ScoreOverlay.invalidateClubMark()
      lastPaintKey = ""
      scheduleOverlayPaint()
      return
    }
    // Relative paths get the site's https origin prepended. The older host names and plain-http
    // forms are rewritten to that same https origin, and any other URL is used unchanged.
    var loadUrl = url.trim()
    if (loadUrl.startsWith("/")) {
      loadUrl = "https://www.primary-site.example$loadUrl"
    } else if (loadUrl.startsWith("http://legacy-site.example") || loadUrl.startsWith("http://www.legacy-site.example")) {
      loadUrl = loadUrl
        .replace("http://legacy-site.example", "https://www.primary-site.example")
        .replace("http://www.legacy-site.example", "https://www.primary-site.example")
    } else if (loadUrl.startsWith("https://legacy-site.example") || loadUrl.startsWith("https://www.legacy-site.example")) {
      loadUrl = loadUrl
        .replace("https://legacy-site.example", "https://www.primary-site.example")
        .replace("https://www.legacy-site.example", "https://www.primary-site.example")
    } else if (loadUrl.startsWith("http://primary-site.example") || loadUrl.startsWith("http://www.primary-site.example")) {
      loadUrl = loadUrl
        .replace("http://primary-site.example", "https://www.primary-site.example")
        .replace("http://www.primary-site.example", "https://www.primary-site.example")
    } else if (loadUrl.startsWith("https://primary-site.example")) {
      loadUrl = loadUrl.replace("https://primary-site.example", "https://www.primary-site.example")
    }
    // Follows up to four redirects by hand; null means the redirect limit was reached.
    fun openLogoStream(logoUrl: String): HttpURLConnection? {
      var current = logoUrl
      repeat(4) {
        val requestUrl = URL(current)
        val conn = requestUrl.openConnection() as HttpURLConnection
        conn.connectTimeout = 7000
        conn.readTimeout = 7000
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("Accept", "image/*")
        conn.setRequestProperty("User-Agent", "DrabeNia/1.3")
        val code = conn.responseCode
        // Any non-redirect response is returned, including an error status. Reading the body of a
        // 4xx or 5xx response throws, and that lands in the catch below.
        if (code !in 300..399) return conn
        val location = conn.getHeaderField("Location")
        conn.disconnect()
        if (location.isNullOrBlank()) return conn
        // A relative Location such as ../b.png is resolved against the URL that returned it before
        // the next request.
        current = if (location.startsWith("http")) location else URL(requestUrl, location).toString()
      }
      return null
    }
    Thread {
      try {
        val conn = openLogoStream(loadUrl) ?: throw IOException("Too many redirects for: $loadUrl")
        val bytes = conn.inputStream.use { it.readBytes() }
        conn.disconnect()
        // A newer URL (or a stop) has replaced this one; its own load decides the logo.
        if (url != overlayClubLogoUrl) return@Thread
        // An empty body is treated like a failed decode.
        val bitmap = if (bytes.isNotEmpty()) BitmapFactory.decodeByteArray(bytes, 0, bytes.size) else null
        if (bitmap != null) {
          ScoreOverlay.invalidateClubMark()
          clubLogo = bitmap
          lastPaintKey = ""
          scheduleOverlayPaint()
        } else {
          Log.w("CueLiveVideo", "club logo decode returned null for $loadUrl")
          // Forgetting the URL lets a later update carrying the same URL try the load again.
          overlayClubLogoUrl = ""
        }
      } catch (e: Exception) {
        Log.w("CueLiveVideo", "club logo load error: ${e.message}")
        overlayClubLogoUrl = ""
      }
    }.start()
  }

  private fun parseTimeout(info: ReadableMap): String {
    // Missing, null, zero or negative remainingSec all return empty, which hides the timeout.
    if (!info.hasKey("timeout") || info.isNull("timeout")) return ""
    val map = info.getMap("timeout") ?: return ""
    val remaining = if (map.hasKey("remainingSec") && !map.isNull("remainingSec")) {
      map.getDouble("remainingSec").toInt()
    } else {
      0
    }
    if (remaining <= 0) return ""
    val minutes = remaining / 60
    val seconds = remaining % 60
    val name = map.optString("name", "")
    // For example, remainingSec 125 with name Player 1 gives "TIMEOUT  2:05  ·  PLAYER 1". Names
    // are uppercased with the root locale so the result does not depend on the device language.
    val timeText = "%d:%02d".format(minutes, seconds)
    return if (name.isBlank()) "TIMEOUT  $timeText" else "TIMEOUT  $timeText  ·  ${name.uppercase(Locale.ROOT)}"
  }

  private fun parseWinner(info: ReadableMap): ScoreOverlay.WinnerInfo? {
    if (!info.hasKey("winner") || info.isNull("winner")) return null
    val map = info.getMap("winner") ?: return null
    val name = map.optString("name", "").trim()
    val score = map.optString("score", "").trim()
    // Without a name there is no winner banner; a blank score is still allowed.
    if (name.isBlank()) return null
    return ScoreOverlay.WinnerInfo(name, score)
  }

  private fun parseSides(info: ReadableMap): List<ScoreOverlay.Side> {
    // Missing, null or entirely unusable sides keep the current list, and null entries are
    // skipped. Score is not clamped, counters are clamped to 0..99, and rackScore to 0..120.
    if (!info.hasKey("sides") || info.isNull("sides")) {
      return overlaySides
    }
    val arr = info.getArray("sides") ?: return overlaySides
    val parsed = mutableListOf<ScoreOverlay.Side>()
    for (i in 0 until arr.size()) {
      val map = arr.getMap(i) ?: continue
      parsed.add(
        ScoreOverlay.Side(
          name = map.optString("name", "Player"),
          score = if (map.hasKey("score") && !map.isNull("score")) map.getDouble("score").toInt() else 0,
          breakAndRuns = countField(map, "breakAndRuns"),
          goldenBreaks = countField(map, "goldenBreaks"),
          runouts = countField(map, "runouts"),
          rackScore = if (map.hasKey("rackScore") && !map.isNull("rackScore")) map.getDouble("rackScore").toInt().coerceIn(0, 120) else 0,
          pocketedBalls = when {
            !map.hasKey("pocketedBalls") || map.isNull("pocketedBalls") -> emptyList()
            else -> {
              val balls = map.getArray("pocketedBalls")
              // Each ball is read as an int, then as a double, and dropped if neither works. Only
              // numbers 1 to 15 are kept, so [3, 0, 16, 7] becomes [3, 7].
              if (balls == null) emptyList<Int>() else (0 until balls.size()).mapNotNull { index ->
                try {
                  balls.getInt(index)
                } catch (_: Exception) {
                  try {
                    balls.getDouble(index).toInt()
                  } catch (_: Exception) {
                    null
                  }
                }
              }.filter { it in 1..15 }
            }
          },
          flag = when {
            !map.hasKey("flag") || map.isNull("flag") -> ""
            else -> map.getString("flag").orEmpty()
          },
          countryCode = when {
            !map.hasKey("countryCode") || map.isNull("countryCode") -> ""
            else -> map.getString("countryCode").orEmpty()
          },
        ),
      )
    }
    // Returning the current list when nothing parses means an array of only nulls does not blank
    // the overlay.
    return parsed.ifEmpty { overlaySides }
  }

  /**
   * Values are truncated and clamped. For example, 3.9 becomes 3, 150 becomes 99 and -2 becomes 0.
   */
  private fun countField(map: ReadableMap, key: String): Int {
    return if (!map.hasKey(key) || map.isNull(key)) {
      0
    } else {
      map.getDouble(key).toInt().coerceIn(0, 99)
    }
  }

  private fun startLocalCameraMonitor(source: String) {
    // Any earlier registration is removed first, so at most one availability callback is
    // registered at a time. If no camera id exists for the source, nothing is monitored.
    stopLocalCameraMonitor()
    val manager = reactContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    val cameraId = try {
      cameraIdFor(source)
    } catch (_: Exception) {
      null
    } ?: return
    cameraManager = manager
    monitoredCameraId = cameraId
    monitoredCameraSource = source
    val callback = object : CameraManager.AvailabilityCallback() {
      override fun onCameraUnavailable(unavailableId: String) {
        val activeManager = cameraManager ?: return
        // A camera that is unavailable but still listed is only in use, possibly by this stream.
        // Only an id that has left cameraIdList counts as disconnected, and a failed query counts
        // as still listed.
        val stillListed = try {
          activeManager.cameraIdList.contains(unavailableId)
        } catch (_: Exception) {
          true
        }
        if (stillListed || !isMonitoredCamera(unavailableId)) return
        emitCameraStatus("DISCONNECTED", "The camera was disconnected.", source)
        // Replaces any earlier pending check so only the latest disconnect is timed.
        cameraUnavailableRunnable?.let { main.removeCallbacks(it) }
        cameraUnavailableRunnable = Runnable {
          val reconnected = try {
            cameraManager?.cameraIdList?.contains(unavailableId) == true
          } catch (_: Exception) {
            false
          }
          if (!reconnected && isMonitoredCamera(unavailableId)) {
            emitCameraStatus("ERROR", "The camera did not reconnect.", source)
          }
        }
        main.postDelayed(cameraUnavailableRunnable!!, 30_000)
      }

      override fun onCameraAvailable(availableId: String) {
        if (!isMonitoredCamera(availableId)) return
        cameraUnavailableRunnable?.let { main.removeCallbacks(it) }
        cameraUnavailableRunnable = null
        // For USB and AUTO sources, prefer the first external camera when reopening.
        val recoveryCameraId = if (source == "USB" || source == "AUTO") {
          firstUsbCameraId() ?: availableId
        } else {
          availableId
        }
        try {
          (stream?.videoSource as? Camera2Source)?.openCameraId(recoveryCameraId)
          emitCameraStatus("CONNECTED", source = source)
        } catch (e: Exception) {
          emitCameraStatus("ERROR", e.message ?: "The camera could not restart.", source)
        }
      }
    }
    cameraAvailabilityCallback = callback
    // Callbacks are delivered on the main handler, so they see the same fields as the methods
    // posted there.
    manager.registerAvailabilityCallback(callback, main)
  }

  private fun isMonitoredCamera(cameraId: String): Boolean {
    // For USB and AUTO, whatever id is currently the first external camera also matches, so a
    // replugged camera with a new id is still recognised.
    if (cameraId == monitoredCameraId) return true
    val source = monitoredCameraSource
    return (source == "USB" || source == "AUTO") && cameraId == firstUsbCameraId()
  }

  private fun stopLocalCameraMonitor() {
    // The timer is cancelled before unregistering. Calling this with nothing registered only
    // clears fields that are already null.
    cameraUnavailableRunnable?.let { main.removeCallbacks(it) }
    cameraUnavailableRunnable = null
    val activeManager = cameraManager
    val callback = cameraAvailabilityCallback
    if (activeManager != null && callback != null) {
      try { activeManager.unregisterAvailabilityCallback(callback) } catch (_: Exception) {}
    }
    cameraManager = null
    cameraAvailabilityCallback = null
    monitoredCameraId = null
    monitoredCameraSource = null
  }

  // ── Preview ──────────────────────────────────────────────────────────────
  private fun startPreviewWhenReady(attempt: Int) {
    // Dispatches by source; both paths share the same retry budget of 80 attempts 50 ms apart.
    if (currentSource == "RTSP") {
      startRtspPreviewWhenReady(attempt)
      return
    }
    startCamera2WhenReady(attempt)
  }

  private fun startRtspPreviewWhenReady(attempt: Int) {
    val promise = pendingPreview ?: return
    val view = previewView
    // A missing URL rejects at once instead of waiting for the surface.
    if (rtspUrl.isBlank()) {
      pendingPreview = null
      promise.reject("preview", "No IP camera URL is saved for this table. Set RTSP in Club Admin.")
      return
    }
    if (view == null || !surfaceReady(view)) {
      if (attempt >= 80) {
        pendingPreview = null
        promise.reject("preview", "Camera preview is not ready yet. Stay on this screen and tap the camera again.")
      } else main.postDelayed({ startRtspPreviewWhenReady(attempt + 1) }, 50)
      return
    }
    try {
      closeCamera2()
      closeRtspPreview()
      // The new generation makes listeners and timers from any earlier player ignore themselves.
      val generation = ++previewGeneration
      emitCameraStatus("CONNECTING", source = "RTSP")
      attachRtspPreview(promise, view, generation, rtspUrl, triedFallback = false)
      // The 20-second limit applies only if this attempt is still current and its promise is still
      // pending, so success, errors and newer attempts disarm it.
      main.postDelayed({
        if (generation != previewGeneration || pendingPreview !== promise) return@postDelayed
        pendingPreview = null
        promise.reject(
          "preview",
          "The IP camera did not send video in time. Check Wi-Fi connection; try mainstream or substream.",
        )
      }, 20_000)
    } catch (e: Exception) {
      pendingPreview = null
      promise.reject("preview", friendly(e.message) ?: "Could not open the IP camera.", e)
    }
  }

  /**
   * Incremented by every new preview attempt and by stopCameraPreview. Callbacks capture the value
   * at their start and ignore themselves once it has moved on.
   */
  internal var previewGeneration = 0

  /**
   * Used for the first try and for the fallback retry. Storing previewPlayer lets closeRtspPreview
   * and the listener release it, and blank credentials are passed as null.
   */
  internal fun attachRtspPreview(
    promise: Promise,
    view: SurfaceView,
    generation: Int,
    playbackUrl: String,
    triedFallback: Boolean,
  ) {
    val player = RtspPlayers.player(
      reactContext,
      playbackUrl,
      rtspUsername.takeIf { it.isNotBlank() },
      rtspPassword.takeIf { it.isNotBlank() },
    )
    previewPlayer = player
    player.setVideoSurface(view.holder.surface)
    player.addListener(RtspPreviewListener(generation, this, promise, playbackUrl, triedFallback, view))
    player.playWhenReady = true
    player.play()
  }

  private fun closeRtspPreview() {
    val player = previewPlayer ?: return
    // The field is cleared before release so a second call finds nothing. Release runs on the main
    // looper, and is posted when the call comes from another thread.
    previewPlayer = null
    val cleanup = {
      try {
        player.clearVideoSurface()
      } catch (_: Exception) {
      }
      try {
        player.release()
      } catch (_: Exception) {
      }
    }
    if (Looper.myLooper() == Looper.getMainLooper()) cleanup() else main.post(cleanup)
  }

  private fun startCamera2WhenReady(attempt: Int) {
    val promise = pendingPreview ?: return
    val view = previewView
    if (view == null || !surfaceReady(view)) {
      if (attempt >= 80) {
        pendingPreview = null
        promise.reject("preview", "Camera preview is not ready yet. Stay on this screen and tap the camera again.")
      } else main.postDelayed({ startCamera2WhenReady(attempt + 1) }, 50)
      return
    }
    try {
      closeRtspPreview()
      // A missing permission throws here and becomes a rejection through friendly. Exceptions
      // thrown by openCamera2 land in the same catch.
      ensurePermissions(needCamera = true, needMic = false)
      openCamera2(view, currentSource, promise)
    } catch (e: Exception) {
      pendingPreview = null
      promise.reject("preview", friendly(e.message) ?: "Camera preview failed.", e)
    }
  }

  private fun openCamera2(view: SurfaceView, source: String, promise: Promise) {
    // Each open gets a new generation and a fresh HandlerThread. Camera2 callbacks and the
    // repeating request run on that thread until closeCamera2 quits it.
    val generation = ++previewGeneration
    closeCamera2()
    val cameraId = cameraIdFor(source)
    if (cameraId == null) {
      pendingPreview = null
      promise.reject("preview", "No camera found on this tablet.")
      return
    }
    val thread = HandlerThread("cuelive-camera").also { it.start() }
    cameraThread = thread
    cameraHandler = Handler(thread.looper)
    val manager = reactContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    manager.openCamera(cameraId, CameraOpenCallback(generation, this, view, promise), cameraHandler)
  }

  /**
   * Called from CameraOpenCallback on the camera thread. It builds a preview request whose only
   * target is the view's surface, with automatic control mode.
   */
  internal fun startSession(device: CameraDevice, surface: Surface, promise: Promise) {
    try {
      val request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
        addTarget(surface)
        set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
      }
      @Suppress("DEPRECATION")
      device.createCaptureSession(listOf(surface), object : CameraCaptureSession.StateCallback() {
        override fun onConfigured(session: CameraCaptureSession) {
          try {
            captureSession = session
            session.setRepeatingRequest(request.build(), null, cameraHandler)
            val facing = if (currentSource == "RTSP") "RTSP" else resolvedFacing(currentSource)
            pendingPreview = null
            emitCameraStatus("CONNECTED", source = facing)
            // Resolves with fixed 1280x720, 30 fps information, reporting the resolved facing as
            // the source; for AUTO that is USB only when an external camera exists.
            promise.resolve(infoMap(1280, 720, 30, "preview", facing))
          } catch (e: Exception) { failPreview(promise, friendly(e.message) ?: "Camera preview failed.") }
        }
        override fun onConfigureFailed(session: CameraCaptureSession) {
          failPreview(promise, "Camera preview failed.")
        }
      }, cameraHandler)
    } catch (e: Exception) { failPreview(promise, friendly(e.message) ?: "Camera preview failed.") }
  }

  internal fun failPreview(promise: Promise, message: String) {
    // The identity check means a promise that was already settled or replaced is never rejected a
    // second time.
    if (pendingPreview !== promise) return
    pendingPreview = null
    promise.reject("preview", message)
  }

  private fun closeCamera2() {
    // The session is closed before the device. Fields are nulled so repeated calls do nothing.
    // quitSafely lets messages already queued on the camera thread finish first.
    try { captureSession?.close() } catch (_: Exception) {}
    captureSession = null
    try { cameraDevice?.close() } catch (_: Exception) {}
    cameraDevice = null
    cameraThread?.quitSafely()
    cameraThread = null
    cameraHandler = null
  }

  private fun surfaceReady(view: SurfaceView): Boolean =
    view.holder.surface?.isValid == true && view.width > 0 && view.height > 0

  // ── Camera selection ─────────────────────────────────────────────────────
  private fun applyFacing(stream: GenericStream, source: String) {
    // Only a Camera2 source can be switched, so an RTSP source returns here.
    val cam2 = stream.videoSource as? Camera2Source ?: return
    val usbId = firstUsbCameraId()
    // USB opens the external camera, or falls back to the rear lens if there is none. AUTO
    // switches only when an external camera exists. Any other source keeps the source's default.
    when (source) {
      "USB" -> if (usbId != null) cam2.openCameraId(usbId)
        else if (cam2.cameraFacing != CameraHelper.Facing.BACK) cam2.switchCamera()
      "REAR" -> if (cam2.cameraFacing != CameraHelper.Facing.BACK) cam2.switchCamera()
      "FRONT" -> if (cam2.cameraFacing != CameraHelper.Facing.FRONT) cam2.switchCamera()
      "AUTO" -> if (usbId != null) cam2.openCameraId(usbId)
      else -> {}
    }
  }

  /**
   * For example, with ids 0 (back), 1 (front) and 2 (external): USB gives 2, FRONT gives 1, AUTO
   * gives 2 and REAR gives 0. With no external camera USB gives null, and rear falls back to
   * external when there is no back lens.
   */
  private fun cameraIdFor(source: String): String? {
    val mgr = reactContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    val ids = mgr.cameraIdList
    fun withFacing(f: Int): String? = ids.firstOrNull {
      mgr.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == f }
    val usb = withFacing(CameraCharacteristics.LENS_FACING_EXTERNAL)
    val rear = withFacing(CameraCharacteristics.LENS_FACING_BACK)
      ?: withFacing(CameraCharacteristics.LENS_FACING_EXTERNAL)
    val front = withFacing(CameraCharacteristics.LENS_FACING_FRONT)
    return when (source) {
      "USB" -> usb
      "FRONT" -> front ?: rear
      "AUTO" -> usb ?: rear ?: front ?: ids.firstOrNull()
      else -> rear ?: usb ?: front ?: ids.firstOrNull()
    }
  }

  /**
   * Names the facing for status events and preview info rather than choosing a camera.
   */
  private fun resolvedFacing(requested: String) = when (requested) {
    "USB" -> "USB"; "FRONT" -> "FRONT"; "AUTO" -> if (firstUsbCameraId() != null) "USB" else "REAR"
    else -> "REAR"
  }

  private fun enumerateSources(): WritableArray {
    val sources = Arguments.createArray()
    val mgr = reactContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    // One entry per camera id; an unknown or null lens facing is labelled as rear.
    for (id in mgr.cameraIdList) {
      val facing = mgr.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING)
      sources.pushMap(Arguments.createMap().apply {
        putString("id", id)
        when (facing) {
          CameraCharacteristics.LENS_FACING_FRONT -> {
            putString("label", "Built-in front camera")
            putString("facing", "FRONT")
          }
          CameraCharacteristics.LENS_FACING_EXTERNAL -> {
            putString("label", "USB / OTG camera")
            putString("facing", "USB")
          }
          else -> {
            putString("label", "Built-in rear camera")
            putString("facing", "REAR")
          }
        }
      })
    }
    // Any attached USB device, not only a camera, adds a placeholder entry with id usb, but only
    // when the system lists no camera at all.
    if (usbAttached() && sources.size() == 0) {
      sources.pushMap(Arguments.createMap().apply {
        putString("id", "usb"); putString("label", "USB / OTG camera"); putString("facing", "USB") })
    }
    return sources
  }

  private fun firstUsbCameraId(): String? {
    val mgr = reactContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    return mgr.cameraIdList.firstOrNull {
      mgr.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) ==
        CameraCharacteristics.LENS_FACING_EXTERNAL
    }
  }

  private fun usbAttached(): Boolean {
    val usbManager = reactContext.getSystemService(Context.USB_SERVICE) as UsbManager
    return usbManager.deviceList.isNotEmpty()
  }

  /**
   * Only checks grants and never requests them. The thrown message reaches JavaScript through the
   * caller's rejection.
   */
  private fun ensurePermissions(needCamera: Boolean, needMic: Boolean = false) {
    if (needCamera && ContextCompat.checkSelfPermission(reactContext,Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED) throw IllegalStateException("Camera permission is required.")
    if (needMic && ContextCompat.checkSelfPermission(reactContext,Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED) throw IllegalStateException("Microphone permission is required for YouTube Live.")
  }

  private fun friendly(message: String?): String? {
    if (message.isNullOrBlank()) return null
    // Messages containing the numeric code, or the words Frame buffer or surface in any case,
    // become the "not ready" text. Anything else passes through.
    return if (message.contains("36054") || message.contains("Frame buffer", true) || message.contains("surface", true))
      "Camera preview is not ready yet. Stay on this screen or continue — scores still work."
    else message
  }

  internal fun infoMap(width: Int, height: Int, fps: Int, codec: String, source: String) = Arguments.createMap().apply {
    putInt("width", width); putInt("height", height); putInt("fps", fps)
    putString("codec", codec); putString("source", source) }

  /**
   * Missing or null keys use the fallback, but an empty string present in the map is returned as
   * is.
   */
  private fun ReadableMap.optString(key: String, fallback: String) =
    if (hasKey(key) && !isNull(key)) getString(key) ?: fallback else fallback

  override fun onConnectionStarted(url: String) {
    Log.i("CueLiveVideo", "RTMP connection started")
    emitStreamStatus("CONNECTING")
  }

  /**
   * Resolves the waiting start and also enables the overlay. A later reconnect finds streamPromise
   * null and only emits CONNECTED.
   */
  override fun onConnectionSuccess() {
    Log.i("CueLiveVideo", "RTMP connection succeeded")
    overlayReady = true
    scheduleOverlayPaint()
    streamPromise?.resolve(null)
    streamPromise = null
    emitStreamStatus("CONNECTED")
  }

  override fun onConnectionFailed(reason: String) {
    Log.w("CueLiveVideo", "RTMP connection failed: $reason")
    // After stopStream, failures are only logged.
    if (intentionalStop) return
    // While the client accepts another retry 3 seconds later, the start promise stays pending. The
    // 45-second timer in startStream may still settle it first.
    if (stream?.streamClient?.reTry(3_000, reason, null) == true) {
      Log.w("CueLiveVideo", "RTMP retry scheduled for initial connect: $reason")
      emitStreamStatus("RECONNECTING", "Connecting to YouTube... Retrying.")
      return
    }
    // Retries are used up, so the waiting start, if any, is rejected and an ERROR status follows.
    streamPromise?.reject("stream", friendly(reason) ?: reason)
    streamPromise = null
    emitStreamStatus("ERROR", friendly(reason) ?: reason)
  }

  override fun onDisconnect() {
    Log.w("CueLiveVideo", "RTMP disconnected")
    if (intentionalStop) {
      emitStreamStatus("DISCONNECTED")
      return
    }
    // A drop on a live stream uses the same retry budget. Once it is spent, ERROR is emitted
    // without restarting the stream.
    if (stream?.streamClient?.reTry(3_000, "RTMP disconnected", null) == true) {
      Log.w("CueLiveVideo", "RTMP retry scheduled after disconnect")
      emitStreamStatus("RECONNECTING", "YouTube connection interrupted · reconnecting...")
      return
    }
    Log.e("CueLiveVideo", "RTMP retries exhausted after disconnect")
    emitStreamStatus("ERROR", "YouTube stream disconnected.")
  }

  override fun onAuthError() {
    Log.e("CueLiveVideo", "YouTube ingest rejected stream key.")
    emitStreamStatus("ERROR", "YouTube ingest rejected this stream key.")
    // Runs the normal failure path after the ERROR event, so if retries remain a RECONNECTING
    // event follows it.
    onConnectionFailed("YouTube ingest rejected this stream key.")
  }

  override fun onAuthSuccess() {}
  override fun onNewBitrate(bitrate: Long) {}
}
