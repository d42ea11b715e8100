/*
 * Settles one Camera2 open attempt for the preview. The callback carries the preview generation it
 * was created for and compares it with module.previewGeneration. A device that opens for an
 * outdated attempt is closed at once. Otherwise the device is stored and the module starts the
 * capture session on the view's surface.
 */
package com.drabenia

import android.hardware.camera2.CameraDevice
import android.view.SurfaceView
import com.facebook.react.bridge.Promise

/**
 * Camera2 open callback for a preview attempt. The capture session is
 * started by [CueLiveVideoPipelineModule.startSession].
 */
class CameraOpenCallback(
    private val generation: Int,
    private val module: CueLiveVideoPipelineModule,
    private val view: SurfaceView,
    private val promise: Promise,
) : CameraDevice.StateCallback() {

    override fun onOpened(camera: CameraDevice) {
        // A newer start or a stop has moved previewGeneration on since this open was requested, so
        // the device is closed instead of replacing the module's camera.
        if (generation != module.previewGeneration) {
            camera.close()
            return
        }
        module.cameraDevice = camera
        val surface = view.holder.surface
        if (surface == null || !surface.isValid) {
            module.failPreview(promise, "Camera preview is not ready yet.")
            return
        }
        module.startSession(camera, surface, promise)
    }

    override fun onDisconnected(camera: CameraDevice) {
        camera.close()
        // The module reference is cleared only when it still points at this device, so a newer
        // camera stored in the meantime is kept.
        if (module.cameraDevice === camera) module.cameraDevice = null
        module.emitCameraStatus("DISCONNECTED", "The tablet camera was disconnected.", module.currentSource)
        // The status event is emitted even for an outdated attempt, but only the current attempt's
        // promise is rejected. failPreview also ignores a promise that is no longer pending.
        if (generation == module.previewGeneration) {
            module.failPreview(promise, "Camera disconnected.")
        }
    }

    override fun onError(camera: CameraDevice, error: Int) {
        camera.close()
        module.emitCameraStatus("ERROR", "The tablet camera is unavailable.", module.currentSource)
        if (generation == module.previewGeneration) {
            module.failPreview(promise, "Camera unavailable.")
        }
    }
}
