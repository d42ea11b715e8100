// Plain stand-in for React Native's Android bridge (the host program), whose served build needs a
// native library that a JVM cannot load: maps and arrays backed by Java collections, a Promise
// that the host implements, and events handed to whatever emitter the host sets.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?)
  fun reject(code: String, message: String?, throwable: Throwable?)
}

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod

interface JavaScriptModule

interface ReadableMap {
  fun hasKey(name: String): Boolean
  fun isNull(name: String): Boolean
  fun getString(name: String): String?
  fun getDouble(name: String): Double
  fun getBoolean(name: String): Boolean
  fun getMap(name: String): ReadableMap?
  fun getArray(name: String): ReadableArray?
}

interface WritableMap : ReadableMap {
  fun putString(key: String, value: String?)
  fun putInt(key: String, value: Int)
  fun putArray(key: String, value: ReadableArray?)
}

interface ReadableArray {
  fun size(): Int
  fun getInt(index: Int): Int
  fun getDouble(index: Int): Double
  fun getMap(index: Int): ReadableMap?
}

interface WritableArray : ReadableArray {
  fun pushString(value: String?)
  fun pushMap(value: ReadableMap?)
}

/** A map of JavaScript values held in a Java map; numbers are read as the JS side sends them. */
class JavaOnlyMap : WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  override fun hasKey(name: String) = values.containsKey(name)
  override fun isNull(name: String) = values[name] == null
  override fun getString(name: String) = values[name] as String?
  override fun getDouble(name: String) = (values[name] as Number).toDouble()
  override fun getBoolean(name: String) = values[name] as Boolean
  override fun getMap(name: String) = values[name] as ReadableMap?
  override fun getArray(name: String) = values[name] as ReadableArray?
  override fun putString(key: String, value: String?) { values[key] = value }
  override fun putInt(key: String, value: Int) { values[key] = value }
  override fun putArray(key: String, value: ReadableArray?) { values[key] = value }
  override fun toString() = values.toString()

  companion object {
    /** Builds a map from key, value pairs: of("source", "RTSP", "raceTo", 9). */
    @JvmStatic
    fun of(vararg keysAndValues: Any?) = JavaOnlyMap().apply {
      for (i in keysAndValues.indices step 2) values[keysAndValues[i] as String] = keysAndValues[i + 1]
    }
  }
}

class JavaOnlyArray : WritableArray {
  private val values = ArrayList<Any?>()

  override fun size() = values.size
  override fun getInt(index: Int) = values[index] as Int
  override fun getDouble(index: Int) = (values[index] as Number).toDouble()
  // An entry that is not a map reads as null.
  override fun getMap(index: Int) = values[index] as? ReadableMap
  override fun pushString(value: String?) { values.add(value) }
  override fun pushMap(value: ReadableMap?) { values.add(value) }
  override fun toString() = values.toString()

  companion object {
    @JvmStatic
    fun of(vararg items: Any?) = JavaOnlyArray().apply { values.addAll(items) }
  }
}

object Arguments {
  @JvmStatic fun createMap(): WritableMap = JavaOnlyMap()
  @JvmStatic fun createArray(): WritableArray = JavaOnlyArray()
}

open class ReactContext(base: Context) : ContextWrapper(base) {
  /** Set by the host; while none is set there is no active React instance to take events. */
  @Volatile
  var eventEmitter: DeviceEventManagerModule.RCTDeviceEventEmitter? = null

  fun hasActiveReactInstance() = eventEmitter != null

  fun <T : JavaScriptModule> getJSModule(type: Class<T>): T =
    type.cast(eventEmitter ?: throw IllegalStateException("No active React instance"))
}

class ReactApplicationContext(context: Context) : ReactContext(context)

interface NativeModule {
  fun getName(): String
  fun onCatalystInstanceDestroy()
}

abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule {
  override fun onCatalystInstanceDestroy() {}
}
