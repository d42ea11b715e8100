package com.drabenia

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registered by the app: creates the video pipeline module and the preview view manager that
 * hands its views to that same module.
 */
class CueLiveVideoPipelinePackage : ReactPackage {
  /**
   * Cached so the module list and the view manager share one module; once it exists, a context
   * passed later is ignored.
   */
  private var module: CueLiveVideoPipelineModule? = null

  private fun module(reactContext: ReactApplicationContext) =
    module ?: CueLiveVideoPipelineModule(reactContext).also { module = it }

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(module(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    listOf(CueLivePreviewViewManager(module(reactContext)))
}
