// Plain stand-in for RootEncoder's camera helper: the facings a camera source reports.
package com.pedro.encoder.input.video

object CameraHelper {
  enum class Facing { BACK, FRONT }
}
