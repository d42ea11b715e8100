// Plain stand-in for React Native's view managers: the host creates a native view through
// createView and hands it back to onDropViewInstance when the view goes away.
package com.facebook.react.uimanager

import android.content.Context
import android.view.View
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

class ThemedReactContext(reactApplicationContext: ReactApplicationContext, base: Context) : ReactContext(base)

abstract class ViewManager<T : View, C> {
  abstract fun getName(): String
  protected abstract fun createViewInstance(reactContext: ThemedReactContext): T
  fun createView(reactContext: ThemedReactContext): T = createViewInstance(reactContext)
  open fun onDropViewInstance(view: T) {}
}

abstract class SimpleViewManager<T : View> : ViewManager<T, Any?>()
