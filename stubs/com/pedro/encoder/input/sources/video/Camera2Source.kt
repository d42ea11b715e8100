// Plain stand-in for RootEncoder's Camera2 video source: it keeps which camera of the camera
// service it would stream and its facing; it captures and encodes nothing.
package com.pedro.encoder.input.sources.video

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import com.pedro.encoder.input.video.CameraHelper

class Camera2Source(private val context: Context) : VideoSource() {
  var cameraId: String? = null
    private set
  var cameraFacing = CameraHelper.Facing.BACK
    private set
  private var running = false

  private val manager get() = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

  override fun create(width: Int, height: Int, fps: Int, rotation: Int) = true

  /**
   * This only records the texture and an id and sets running; it opens no device, whereas
   * RootEncoder's Camera2Source opens the chosen camera through Camera2 when started.
   */
  override fun start(surfaceTexture: SurfaceTexture) {
    setSurfaceTexture(surfaceTexture)
    if (cameraId == null) cameraId = idFacing(cameraFacing)
    running = true
  }

  override fun stop() { running = false }
  override fun release() { running = false }
  override fun isRunning() = running

  fun switchCamera() {
    cameraFacing = if (cameraFacing == CameraHelper.Facing.BACK) CameraHelper.Facing.FRONT else CameraHelper.Facing.BACK
    cameraId = idFacing(cameraFacing)
  }

  fun openCameraId(id: String) {
    val lens = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING)
    cameraFacing = if (lens == CameraCharacteristics.LENS_FACING_FRONT) CameraHelper.Facing.FRONT else CameraHelper.Facing.BACK
    cameraId = id
  }

  private fun idFacing(facing: CameraHelper.Facing): String? {
    val lens = if (facing == CameraHelper.Facing.FRONT) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
    return manager.cameraIdList.firstOrNull { manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == lens }
  }
}
