package com.drabenia

import android.view.SurfaceView
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext

/** Creates the camera preview view and attaches it to the module until React Native drops it. */
class CueLivePreviewViewManager(
  private val module: CueLiveVideoPipelineModule,
) : SimpleViewManager<SurfaceView>() {
  override fun getName() = "CueLivePreviewView"

  override fun createViewInstance(reactContext: ThemedReactContext) =
    SurfaceView(reactContext).also { module.attachPreview(it) }

  override fun onDropViewInstance(view: SurfaceView) {
    super.onDropViewInstance(view)
    // Detach after the base cleanup, so the module no longer holds a view React Native has
    // dropped.
    module.detachPreview(view)
  }
}
