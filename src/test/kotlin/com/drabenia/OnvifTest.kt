package com.drabenia

import android.content.Context
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import com.drabenia.example.Host
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Collections
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnvifTest {
  private val host = Host()

  /**
   * Lowercase hex MD5, the form Digest hashes are compared in.
   */
  private fun md5(value: String) = MessageDigest.getInstance("MD5").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

  /**
   * Reads name=value or name="value" from a header, stopping at the next quote or comma, and
   * returns null when the name is absent.
   */
  private fun param(header: String, name: String) = Regex("""$name="?([^",]+)"?""").find(header)?.groupValues?.get(1)

  /** A TLS context with a new self-signed certificate, as cameras commonly serve. */
  private fun selfSigned(): SSLContext {
    // Only a fresh path is wanted, so the empty temp file is removed and keytool creates the store
    // there.
    val store = File.createTempFile("camera", ".p12").apply { delete(); deleteOnExit() }
    val keytool = File(System.getProperty("java.home"), "bin/keytool").path
    // Generates an RSA key pair with a self-signed certificate for 127.0.0.1. waitFor blocks until
    // the store is written, before it is loaded.
    ProcessBuilder(keytool, "-genkeypair", "-keystore", store.path, "-storetype", "PKCS12", "-storepass", "secret",
      "-keyalg", "RSA", "-alias", "camera", "-dname", "CN=127.0.0.1").inheritIO().start().waitFor()
    val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret".toCharArray()) } }
    val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "secret".toCharArray()) }
    // Null trust managers and random source use the defaults, since the server side only needs its
    // own keys.
    return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
  }

  /** An ONVIF device on 127.0.0.1 that wants HTTP Digest with its own password and a WS-Security token. */
  private fun camera(password: String, tls: SSLContext? = null): HttpServer =
    (if (tls == null) HttpServer.create() else HttpsServer.create().apply { httpsConfigurator = HttpsConfigurator(tls) }).apply {
    // Port 0 picks a free port, and backlog 0 uses the system default.
    bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    createContext("/onvif/") { exchange ->
      val body = exchange.requestBody.readBytes().decodeToString()
      val auth = exchange.requestHeaders.getFirst("Authorization").orEmpty()
      // Recomputes the response the client should send for realm cam, nonce n1 and qop auth. HA1
      // hashes user:realm:password, HA2 hashes method:uri, and the response hashes
      // HA1:nonce:nc:cnonce:auth:HA2.
      val ha1 = md5("admin:cam:$password")
      val ha2 = md5("POST:${param(auth, "uri")}")
      val expected = md5("$ha1:n1:${param(auth, "nc")}:${param(auth, "cnonce")}:auth:$ha2")
      // Both the Digest response and the WS-Security username must match. A first request with no
      // Authorization header also lands here and gets the challenge.
      if (param(auth, "response") != expected || "<wsse:Username>admin</wsse:Username>" !in body) {
        exchange.responseHeaders.add("WWW-Authenticate", """Digest realm="cam", nonce="n1", qop="auth"""")
        // A length of -1 sends no body.
        exchange.sendResponseHeaders(401, -1)
        return@createContext
      }
      // Only the main profile gets a stream URI. The Media XAddr keeps the https scheme when TLS
      // is on, so follow-up requests reach the same server.
      val reply = when {
        "GetCapabilities" in body -> "<tt:Media><tt:XAddr>${if (tls == null) "http" else "https"}://127.0.0.1:${address.port}/onvif/media_service</tt:XAddr></tt:Media>"
        "GetProfiles" in body -> """<trt:Profiles token="main"/><trt:Profiles token="sub"/>"""
        "<trt:ProfileToken>main</trt:ProfileToken>" in body -> "<tt:Uri>rtsp://127.0.0.1:554/Streaming/Channels/101</tt:Uri>"
        else -> ""
      }.toByteArray()
      exchange.sendResponseHeaders(200, reply.size.toLong())
      exchange.responseBody.use { it.write(reply) }
    }
    start()
  }

  private fun resolve(config: JavaOnlyMap) = host.call("resolve") { host.module.resolveIpCameraStream(config, it) }

  @Test fun resolvesTheStreamOverOnvifWithDigest() {
    // A blank host is rejected before any network use.
    assertEquals("Camera host is missing.", resolve(JavaOnlyMap.of("host", "  ")).message)
    val server = camera("secret")
    try {
      val xaddr = "http://127.0.0.1:${server.address.port}/onvif/device_service"
      fun config(password: String) = JavaOnlyMap.of("host", "127.0.0.1", "xaddr", xaddr, "username", "admin", "password", password, "manufacturer", "Reolink")
      // With the right password, the device's URI comes first in the result.
      val result = resolve(config("secret")).value as ReadableMap
      val base = "rtsp://127.0.0.1:554/"
      assertEquals(base + "Streaming/Channels/101", result.getString("rtspUrl"))
      // The candidates start with the device's URI and its .../102 counterpart, followed by the
      // Reolink brand paths.
      assertEquals(
        listOf("Streaming/Channels/101", "Streaming/Channels/102", "Preview_01_main", "Preview_01_sub", "h264Preview_01_main", "h264Preview_01_sub").map { base + it }.toString(),
        result.getArray("candidates").toString(),
      )
      // A wrong password makes the device keep answering 401, so the result falls back to the
      // first Reolink path.
      val rejected = resolve(config("wrong")).value as ReadableMap
      assertEquals(base + "Preview_01_main", rejected.getString("rtspUrl"))
    } finally {
      server.stop(0)
    }
    // A certificate that nothing vouches for gets no credentials: the brand path is used instead.
    val untrusted = camera("secret", selfSigned())
    try {
      val config = JavaOnlyMap.of("host", "127.0.0.1", "xaddr", "https://127.0.0.1:${untrusted.address.port}/onvif/device_service",
        "username", "admin", "password", "secret", "manufacturer", "Reolink")
      // The default trust store does not know this certificate, so the TLS request fails and the
      // first brand path is returned.
      assertEquals("rtsp://127.0.0.1:554/Preview_01_main", (resolve(config).value as ReadableMap).getString("rtspUrl"))
    } finally {
      untrusted.stop(0)
    }
  }

  @Test fun digestAnswer() {
    // Without qop, the response hashes HA1:nonce:HA2 and opaque is echoed back.
    val withoutQop = OnvifDiscovery.call("digestAuth", """Digest realm="r", nonce="n", opaque="o"""", "POST", "/p", "u", "pw") as String
    val response = md5("${md5("u:r:pw")}:n:${md5("POST:/p")}")
    assertEquals("""Digest username="u", realm="r", nonce="n", uri="/p", response="$response", opaque="o"""", withoutQop)
    // With qop=auth, nc starts at 00000001 and the cnonce is random, so it is read back from the
    // header to rebuild the expected response.
    val withQop = OnvifDiscovery.call("digestAuth", """Digest realm="r", nonce="n", qop="auth"""", "POST", "/p", "u", "pw") as String
    val cnonce = param(withQop, "cnonce")
    assertEquals(md5("${md5("u:r:pw")}:n:00000001:$cnonce:auth:${md5("POST:/p")}"), param(withQop, "response"))
    assertTrue(withQop, withQop.contains("qop=auth, nc=00000001"))
    // A challenge that is not Digest gives null.
    assertNull(OnvifDiscovery.call("digestAuth", """Basic realm="r"""", "POST", "/p", "u", "pw"))
  }

  /**
   * Wraps the XAddrs and Scopes in the smallest ProbeMatch envelope the parser reads.
   */
  private fun probeMatch(xaddrs: String, scopes: String) = """<e:Envelope><e:Body><d:ProbeMatches><d:ProbeMatch>
    <d:Scopes>$scopes</d:Scopes><d:XAddrs>$xaddrs</d:XAddrs></d:ProbeMatch></d:ProbeMatches></e:Body></e:Envelope>"""

  @Test fun probeMatchParsing() {
    fun parse(xml: String) = OnvifDiscovery.call("parseProbeMatch", xml) as JSONObject?
    val named = parse(probeMatch(
      "urn:x http://10.9.0.7/onvif/device_service http://10.9.0.8/onvif",
      "onvif://www.onvif.org/name/HIKVISION%20DS-2CD onvif://www.onvif.org/hardware/DS-2CD2143",
    ))!!
    // The urn entry is skipped. The first http XAddr becomes the xaddr, and its host becomes the
    // host.
    assertEquals("10.9.0.7", named.getString("host"))
    assertEquals("http://10.9.0.7/onvif/device_service", named.getString("xaddr"))
    // The name scope is percent-decoded.
    assertEquals("HIKVISION DS-2CD", named.getString("manufacturer"))
    // The display name joins manufacturer, hardware and host with middle dots.
    assertEquals("HIKVISION DS-2CD · DS-2CD2143 · 10.9.0.7", named.getString("name"))
    val hardwareOnly = parse(probeMatch("http://10.9.0.9:8080/onvif", "onvif://www.onvif.org/hardware/Tapo%20C200"))!!
    // With no name scope, the manufacturer is the first word of the hardware scope.
    assertEquals("Tapo", hardwareOnly.getString("manufacturer"))
    assertEquals("Tapo · Tapo C200 · 10.9.0.9", hardwareOnly.getString("name"))
    val bare = parse(probeMatch("http://10.9.0.10/onvif", ""))!!
    // With no scopes, the manufacturer is empty and the name is only the host.
    assertEquals("" to "10.9.0.10", bare.getString("manufacturer") to bare.getString("name"))
    // A match with no http XAddr, or a message that is not a probe match, gives null.
    assertNull(parse(probeMatch("urn:only", "")))
    assertNull(parse("<Hello/>"))
  }

  @Test fun candidateRtspUrlsPerBrand() {
    fun paths(brand: String?) = OnvifDiscovery.candidateRtspUrls("h", brand).map { it.removePrefix("rtsp://h:554/") }
    assertEquals(listOf("Streaming/Channels/101", "Streaming/Channels/102"), paths("HIKVISION"))
    assertEquals(listOf("cam/realmonitor?channel=1&subtype=0", "cam/realmonitor?channel=1&subtype=1"), paths("Uniview"))
    assertEquals(listOf("Preview_01_main", "Preview_01_sub", "h264Preview_01_main", "h264Preview_01_sub"), paths("Reolink"))
    assertEquals(listOf("stream1", "stream2"), paths("TP-Link"))
    // An unknown brand gets all 10 paths. An unlisted brand such as Axis starts with the
    // Streaming/Channels/101 path.
    assertEquals(10, paths(null).size)
    assertEquals("Streaming/Channels/101", paths("Axis").first())
  }

  @Test fun discoversACameraInsideThePrivateNamespace() {
    val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
    // Refuses to run where the scan and the link changes below could reach a real network.
    assertTrue("run inside a private network namespace (scripts/test.sh), not on the machine's network: $interfaces",
      interfaces.all { it.isLoopback })
    val wifi = shadowOf(host.app.getSystemService(Context.WIFI_SERVICE) as WifiManager)
    wifi.setDhcpInfo(DhcpInfo().apply { ipAddress = 0x0100007f; netmask = 0xf0ffffff.toInt() })
    fun discover() = JSONObject(host.call("discover") { host.module.discoverIpCameras(it) }.value as String)

    val empty = discover()
    assertEquals("127.0.0.1", empty.getString("tabletIp"))
    assertEquals(14, empty.getInt("scanned"))
    assertEquals(0, empty.getJSONArray("cameras").length())
    assertTrue(empty.getString("note"), empty.getString("note").startsWith("Scanned 14 hosts from tablet 127.0.0.1"))

    val cameraIp = InetAddress.getByName("127.0.0.5")
    ServerSocket(554, 5, cameraIp).use {
      DatagramSocket(3702, cameraIp).use { udp ->
        Thread {
          runCatching {
            while (true) {
              val packet = DatagramPacket(ByteArray(65536), 65536).also { udp.receive(it) }
              val reply = probeMatch("http://127.0.0.5/onvif/device_service", "onvif://www.onvif.org/name/Dahua onvif://www.onvif.org/hardware/IPC-HDW").toByteArray()
              udp.send(DatagramPacket(reply, reply.size, packet.socketAddress))
            }
          }
        }.start()
        val found = discover()
        // The note reads ok once a camera is found.
        assertEquals("ok", found.getString("note"))
        val camera = found.getJSONArray("cameras").getJSONObject(0)
        assertEquals(listOf("127.0.0.5", "Dahua · IPC-HDW · 127.0.0.5", "Dahua", "http://127.0.0.5/onvif/device_service"),
          listOf("host", "name", "manufacturer", "xaddr").map { camera.getString(it) })
      }
    }

    // An ordinary /24 whose unused addresses never answer: a link in this namespace whose peer has
    // no address, and a camera near the end of the range.
    fun ip(vararg args: String) = assertEquals(0, ProcessBuilder(listOf("ip") + args).inheritIO().start().waitFor())
    ip("link", "add", "cuelive0", "type", "veth", "peer", "name", "cuelive1")
    try {
      ip("addr", "add", "10.77.0.1/24", "dev", "cuelive0")
      // The /32 address puts a single listener near the end of the /24, so every other address in
      // the range stays silent.
      ip("addr", "add", "10.77.0.250/32", "dev", "cuelive0")
      ip("link", "set", "cuelive0", "up")
      ip("link", "set", "cuelive1", "up")
      wifi.setDhcpInfo(DhcpInfo().apply { ipAddress = 0x01004d0a; netmask = 0x00ffffff })
      ServerSocket(554, 5, InetAddress.getByName("10.77.0.250")).use {
        val scan = discover()
        assertEquals(254, scan.getInt("scanned"))
        // A host with an open RTSP port but no ONVIF reply is listed as RTSP camera with its
        // address.
        assertEquals("RTSP camera · 10.77.0.250", scan.getJSONArray("cameras").getJSONObject(0).getString("name"))
      }
    } finally {
      // Deleting one end of a veth pair also removes its peer.
      ip("link", "del", "cuelive0")
    }
  }
}
