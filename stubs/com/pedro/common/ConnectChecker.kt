// Plain stand-in for RootEncoder (not served), which this module drives: the connection callbacks.
package com.pedro.common

interface ConnectChecker {
  fun onConnectionStarted(url: String)
  fun onConnectionSuccess()
  fun onConnectionFailed(reason: String)
  fun onNewBitrate(bitrate: Long)
  fun onDisconnect()
  fun onAuthError()
  fun onAuthSuccess()
}
