// Plain stand-in for RootEncoder's image overlay filter: it renders nothing and keeps the last
// image it was given.
package com.pedro.encoder.input.gl.render.filters.`object`

import android.graphics.Bitmap
import com.pedro.encoder.utils.gl.TranslateTo

class ImageObjectFilterRender {
  var lastImage: Bitmap? = null
    private set

  fun setImage(image: Bitmap) { lastImage = image }
  /**
   * Scale and position are ignored here; RootEncoder's filter applies them to the drawn image.
   */
  fun setScale(percentX: Float, percentY: Float) {}
  fun setPosition(translateTo: TranslateTo) {}
}
