/*
 * Reflection and socket helpers for the tests: private members are reached on the object's own
 * class, recorded host events are narrowed to their status strings, and a loopback listener
 * accepts connections on a daemon thread.
 */
package com.drabenia

import com.drabenia.example.Host
import com.facebook.react.bridge.ReadableMap
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue

@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

fun Any.call(name: String, vararg args: Any?): Any? =
  javaClass.declaredMethods.first { it.name == name && it.parameterCount == args.size }
    .apply { isAccessible = true }.invoke(this, *args)

fun Host.statuses(event: String) = events.filter { it.first == event }.map { (it.second as ReadableMap).getString("status") }

/** A TCP listener on 127.0.0.1 standing in for an ingest or a camera port; keeps what it accepts. */
class Listener : AutoCloseable {
  val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
  val accepted = LinkedBlockingQueue<Socket>()
  val port get() = server.localPort

  init {
    // accept throws once the server socket is closed, which ends the loop inside runCatching.
    Thread { runCatching { while (true) accepted.add(server.accept()) } }.apply { isDaemon = true }.start()
  }

  override fun close() {
    server.close()
    accepted.forEach { it.close() }
  }
}

/** A loopback port with nothing listening. */
fun closedPort() = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
