/*
 * Finds IP cameras on the tablet's IPv4 LAN and works out an RTSP address for a chosen one.
 * discover runs four passes in a fixed order: multicast and broadcast WS-Discovery probes, TCP
 * port probes of ARP neighbours, a threaded sweep of the subnet, then unicast WS-Discovery probes.
 * All four write into one ConcurrentHashMap keyed by host, which is returned as sorted JSON with a
 * status note. resolveStream tries ONVIF device-service URLs in turn, chaining GetCapabilities,
 * GetProfiles and GetStreamUri through soapPost. soapPost adds a WS-Security digest header and,
 * after a 401, retries with HTTP Digest or Basic auth; when no rtsp URI comes back, a brand-keyed
 * RTSP path is returned instead. Each pass catches its own failures, so a failing pass only
 * shrinks the result.
 */
package com.drabenia

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.util.Base64
import android.util.Log
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable fields: every call creates its own sockets, maps and thread pool, so separate
 * calls share only the constants.
 */
object OnvifDiscovery {
    private const val TAG = "CueLiveOnvif"
    /**
     * WS-Discovery multicast group; probes go to this address on PORT.
     */
    private const val MULTICAST = "239.255.255.250"
    private const val PORT = 3702
    /**
     * Length of the receive window, in milliseconds, that starts after the multicast probes have
     * been sent.
     */
    private const val DISCOVER_MS = 4_000

    // RTSP ports probed on each scanned host
    private val RTSP_PORTS = intArrayOf(554, 8554, 10554)

    /**
     * Blocks for many seconds (about 4 s of multicast listening, up to 18 s of subnet sweep and
     * 2.5 s of unicast listening, plus connect timeouts), so it must run off the main thread. The
     * first three passes use putIfAbsent, so whichever reports a host first keeps its entry; only
     * the unicast pass overwrites.
     */
    fun discover(context: Context): JSONObject {
        val found = ConcurrentHashMap<String, JSONObject>()
        // Resolved once here and handed to the subnet scan. It is null when no IPv4 address can be
        // found, which leaves tabletIp and gateway null as well.
        val network = lanNetwork(context)
        val tabletIp = network?.ip
        val gateway = network?.gateway

        try {
            discoverViaWsDiscovery(context, found)
        } catch (e: Exception) {
            Log.w(TAG, "ws-discovery failed: ${e.message}")
        }

        try {
            // ARP neighbours are probed before the sweep because the kernel already has entries
            // for them; the tablet's own address is skipped.
            for (host in arpHosts()) {
                if (host == tabletIp) continue
                probeHost(host)?.let { cam ->
                    found.putIfAbsent(host, cam)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "arp probe failed: ${e.message}")
        }

        var subnetScanned = 0
        try {
            // Receives the size of the scanned address range, or 0 when no network is known, and
            // reports it later as "scanned".
            subnetScanned = discoverViaSubnetScan(context, network, found)
        } catch (e: Exception) {
            Log.w(TAG, "subnet scan failed: ${e.message}")
        }

        try {
            // Targets are every host found so far, the ARP table read a second time (so entries
            // added during the sweep count) and the gateway. Duplicates and the tablet's IP are
            // removed inside the call, and its replies replace entries from earlier passes.
            enrichWithUnicastOnvif(found.keys.toList() + arpHosts() + listOfNotNull(gateway), found, tabletIp)
        } catch (e: Exception) {
            Log.w(TAG, "unicast onvif failed: ${e.message}")
        }

        val arr = JSONArray()
        found.values
            .sortedWith(compareBy { it.optString("host") })
            .filter { obj ->
                val host = obj.optString("host")
                // Hide the gateway unless its name looks like a camera.
                gateway == null || host != gateway || obj.optString("name").lowercase().let {
                    it.contains("hikvision") || it.contains("dahua") || it.contains("onvif") || it.contains("rtsp")
                }
            }
            .forEach { arr.put(it) }

        // An empty result is explained either by a missing tablet IP or by the scan count, tablet
        // address and gateway.
        val note = when {
            arr.length() > 0 -> "ok"
            tabletIp.isNullOrBlank() -> "Could not read tablet Wi-Fi IP. Allow location for Wi-Fi and retry Find cameras."
            else -> "Scanned $subnetScanned hosts from tablet $tabletIp (gateway ${gateway ?: "?"}). No camera ports answered — check AP isolation / same LAN."
        }

        Log.i(TAG, "discovery finished cameras=${arr.length()} tabletIp=$tabletIp scanned=$subnetScanned")

        // A missing IP or gateway is written as JSON null rather than left out, so readers always
        // find both keys.
        return JSONObject()
            .put("cameras", arr)
            .put("tabletIp", tabletIp ?: JSONObject.NULL)
            .put("gateway", gateway ?: JSONObject.NULL)
            .put("scanned", subnetScanned)
            .put("note", note)
    }

    /**
     * prefix is the CIDR prefix length; lanNetwork always clamps it to 16..30.
     */
    private data class LanNetwork(val ip: String, val prefix: Int, val gateway: String?)

    /**
     * Tries the sources in this order: the active network's link properties, then Wi-Fi DHCP info,
     * then Wi-Fi connection info, then any non-loopback interface address with a /24 guess. It
     * returns null only when every source fails.
     */
    private fun lanNetwork(context: Context): LanNetwork? {
        try {
            val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)
                as ConnectivityManager
            val netId = cm.activeNetwork
            val link = if (netId != null) cm.getLinkProperties(netId) else null
            // Takes the first IPv4, non-loopback address; IPv6 addresses on the same link are
            // skipped.
            val addr = link?.linkAddresses?.firstOrNull { it.address is Inet4Address && !it.address.isLoopbackAddress }
            if (link != null && addr != null) {
                // A null hostAddress returns null at once, without trying the Wi-Fi sources.
                val ip = (addr.address as Inet4Address).hostAddress ?: return null
                val gateway = link.routes
                    ?.firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }
                    ?.gateway?.hostAddress
                // The gateway comes from the first default route that has an IPv4 gateway.
                // Clamping turns a /8 link into /16 and a /32 into /30.
                return LanNetwork(ip, addr.prefixLength.coerceIn(16, 30), gateway)
            }
        } catch (_: Exception) { /* fall through */ }

        return try {
            val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            val dhcp = wm?.dhcpInfo
            // A zero ipAddress is treated as no DHCP lease, and a zero gateway or netmask as
            // unset.
            if (dhcp != null && dhcp.ipAddress != 0) {
                val ip = intToIp(dhcp.ipAddress)
                val gw = if (dhcp.gateway != 0) intToIp(dhcp.gateway) else null
                val prefix = if (dhcp.netmask != 0) Integer.bitCount(dhcp.netmask) else 24
                LanNetwork(ip, prefix.coerceIn(16, 30), gw)
            } else {
                @Suppress("DEPRECATION")
                val wifiIp = wm?.connectionInfo?.ipAddress ?: 0
                // These fallbacks have no gateway and assume a /24.
                if (wifiIp != 0) LanNetwork(intToIp(wifiIp), 24, null) else {
                    val fallback = localIpv4() ?: return null
                    LanNetwork(fallback, 24, null)
                }
            }
        } catch (_: Exception) {
            val fallback = localIpv4() ?: return null
            LanNetwork(fallback, 24, null)
        }
    }

    /**
     * Reads the int low byte first, so 0x0101A8C0 becomes 192.168.1.1.
     */
    private fun intToIp(value: Int): String =
        String.format(
            "%d.%d.%d.%d",
            value and 0xff,
            (value shr 8) and 0xff,
            (value shr 16) and 0xff,
            (value shr 24) and 0xff,
        )

    /** IPv4 neighbours with a resolved MAC address from the kernel ARP table. */
    private fun arpHosts(): List<String> {
        // LinkedHashSet keeps first-seen order and drops an IP that appears on several interfaces.
        val hosts = LinkedHashSet<String>()
        try {
            BufferedReader(InputStreamReader(FileInputStream("/proc/net/arp"))).use { reader ->
                reader.readLine()
                while (true) {
                    val line = reader.readLine() ?: break
                    val cols = line.trim().split(Regex("\\s+"))
                    // The columns are IP, hardware type, flags and MAC; rows with fewer than four
                    // columns are ignored.
                    if (cols.size >= 4) {
                        val ip = cols[0]
                        val mac = cols[3]
                        // An all-zero MAC marks an entry with no resolved hardware address, so
                        // that host is left out.
                        if (ip.matches(Regex("\\d+\\.\\d+\\.\\d+\\.\\d+")) && mac != "00:00:00:00:00:00") {
                            hosts.add(ip)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // On failure, whatever hosts were read up to that point are returned, possibly none.
            Log.w(TAG, "arp read: ${e.message}")
        }
        return hosts.toList()
    }

    /**
     * Sends three Probe variants, each to the multicast group and to the tablet's x.y.z.255
     * address, then listens for DISCOVER_MS and keeps each parseable ProbeMatch by host.
     */
    private fun discoverViaWsDiscovery(context: Context, found: ConcurrentHashMap<String, JSONObject>) {
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        // Android drops incoming Wi-Fi multicast unless a multicast lock is held. The lock is not
        // reference-counted, so the single release in finally frees it.
        val lock = wm?.createMulticastLock("cuelive-onvif")
        lock?.setReferenceCounted(false)
        lock?.acquire()
        // Created unbound so reuseAddress can be set before bind. Port 0 picks an ephemeral port,
        // and the unicast replies arrive there.
        val socket = DatagramSocket(null)
        try {
            socket.reuseAddress = true
            socket.broadcast = true
            // The short timeout makes receive return often enough for the deadline check to run;
            // each timeout throws and is swallowed in the loop.
            socket.soTimeout = 500
            socket.bind(InetSocketAddress(0))
            val multicast = InetAddress.getByName(MULTICAST)
            // Three Probe types: video transmitter, device, and untyped.
            val probes = listOf(
                probeXml("dn:NetworkVideoTransmitter"),
                probeXml("tds:Device"),
                probeXml(null),
            )
            // Looked up again here rather than passed in from discover.
            val tabletIp = lanNetwork(context)?.ip
            probes.forEach { xml ->
                val bytes = xml.toByteArray(Charsets.UTF_8)
                socket.send(DatagramPacket(bytes, bytes.size, multicast, PORT))
                if (tabletIp != null) {
                    broadcastFor(tabletIp)?.let { bc ->
                        try {
                            socket.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName(bc), PORT))
                        } catch (_: Exception) { /* ignore */ }
                    }
                }
                // Waits 150 ms between probe rounds; replies arriving in the meantime wait in the
                // socket's receive buffer.
                Thread.sleep(150)
            }

            val deadline = System.currentTimeMillis() + DISCOVER_MS.toLong()
            // 64 KiB covers the largest UDP payload. The one buffer is reused because each packet
            // is decoded to a String before the next receive.
            val buf = ByteArray(65536)
            while (System.currentTimeMillis() < deadline) {
                try {
                    val pkt = DatagramPacket(buf, buf.size)
                    socket.receive(pkt)
                    val xml = String(pkt.data, 0, pkt.length, Charsets.UTF_8)
                    val camera = parseProbeMatch(xml) ?: continue
                    val host = camera.optString("host")
                    // The first reply for a host wins; a host already in found keeps its entry.
                    if (host.isNotBlank()) found.putIfAbsent(host, camera)
                } catch (_: Exception) {
                    // timeout loop
                }
            }
        } finally {
            // Runs even if a send throws, so the socket is always closed and the lock released.
            try { socket.close() } catch (_: Exception) {}
            try { lock?.release() } catch (_: Exception) {}
        }
    }

    /**
     * Sweeps the subnet with 64 worker threads; each one pings its host briefly and then runs
     * probeHost. The returned count includes the tablet's own address, which is skipped.
     */
    private fun discoverViaSubnetScan(
        context: Context,
        knownNetwork: LanNetwork?,
        found: ConcurrentHashMap<String, JSONObject>,
    ): Int {
        val network = knownNetwork ?: lanNetwork(context) ?: return 0
        // Clamped to 24..28, so at most 254 hosts are swept. A /16 scans only the /24 around the
        // tablet, and a /30 is widened to /28 (14 hosts).
        val prefix = network.prefix.coerceIn(24, 28)
        val hosts = hostsInSubnet(network.ip, prefix)
        Log.i(TAG, "subnet scan ${network.ip}/$prefix → ${hosts.size} hosts gateway=${network.gateway}")
        val pool = Executors.newFixedThreadPool(64)
        hosts.forEach { host ->
            if (host == network.ip) return@forEach
            pool.execute {
                try {
                    // The ping result is ignored; probeHost runs whether the host answers or not.
                    InetAddress.getByName(host).isReachable(120)
                } catch (_: Exception) { /* still try port probe */ }
                try {
                    probeHost(host)?.let { cam ->
                        found.putIfAbsent(host, cam)
                    }
                } catch (_: Exception) { /* ignore */ }
            }
        }
        // shutdown lets queued tasks finish and awaitTermination caps the wait at 18 s. Worst case
        // per host is about 120 ms ping + 3×450 + 2×350 ms connects, roughly 2.2 s before HTTP
        // checks, so 254 hosts take about four rounds of 64.
        pool.shutdown()
        try {
            pool.awaitTermination(18, TimeUnit.SECONDS)
        } catch (_: Exception) {}
        if (!pool.isTerminated) pool.shutdownNow()
        return hosts.size
    }

    /** Sends a unicast WS-Discovery probe to each known IPv4 host; replies replace earlier entries. */
    private fun enrichWithUnicastOnvif(
        hosts: List<String>,
        found: ConcurrentHashMap<String, JSONObject>,
        tabletIp: String?,
    ) {
        // Keeps only dotted-quad strings, which drops hostnames and bracketed IPv6 hosts taken
        // from ProbeMatch XAddrs.
        val targets = hosts.distinct().filter { it != tabletIp && it.matches(Regex("\\d+\\.\\d+\\.\\d+\\.\\d+")) }
        if (targets.isEmpty()) return
        val socket = DatagramSocket(null)
        try {
            socket.reuseAddress = true
            // The 400 ms timeout lets the 2.5 s deadline be checked regularly.
            socket.soTimeout = 400
            socket.bind(InetSocketAddress(0))
            val xml = probeXml("dn:NetworkVideoTransmitter")
            val bytes = xml.toByteArray(Charsets.UTF_8)
            targets.forEach { host ->
                try {
                    // Sends every probe before listening; the same probe text, with one MessageID,
                    // is reused for all targets.
                    socket.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName(host), PORT))
                } catch (_: Exception) { /* ignore */ }
            }
            val deadline = System.currentTimeMillis() + 2_500L
            val buf = ByteArray(65536)
            while (System.currentTimeMillis() < deadline) {
                try {
                    val pkt = DatagramPacket(buf, buf.size)
                    socket.receive(pkt)
                    parseProbeMatch(String(pkt.data, 0, pkt.length, Charsets.UTF_8))?.let { cam ->
                        val host = cam.optString("host")
                        // Unlike the other passes this overwrites, so WS-Discovery data replaces a
                        // port-probe entry. If the reply's XAddrs host differs from the probed
                        // address, the reply is stored under that new key.
                        if (host.isNotBlank()) found[host] = cam
                    }
                } catch (_: Exception) { }
            }
        } finally {
            try { socket.close() } catch (_: Exception) {}
        }
    }

    /**
     * Classifies a host by TCP connects to the RTSP ports, 8000 and 37777. The HTTP ports are
     * checked for ONVIF only when one of those connects, so a host that only runs a web server is
     * never reported. Returns null when nothing answers.
     */
    private fun probeHost(host: String): JSONObject? {
        // any stops at the first open port.
        val rtspOpen = RTSP_PORTS.any { portOpen(host, it, 450) }
        val hikvision = portOpen(host, 8000, 350)
        val dahua = portOpen(host, 37777, 350)
        // When 8000 is open it is added first, so it is checked before 80 and 8080.
        val httpPorts = buildList {
            if (hikvision) add(8000)
            if (rtspOpen || hikvision || dahua) {
                add(80)
                add(8080)
            }
        }.distinct()

        var onvifXaddr: String? = null
        for (port in httpPorts) {
            // Port 80 is written without a port suffix.
            val base = if (port == 80) "http://$host" else "http://$host:$port"
            val probeUrl = "$base/onvif/device_service"
            if (looksLikeOnvif(probeUrl)) {
                onvifXaddr = probeUrl
                break
            }
        }
        // Any one of these on its own is enough: an open RTSP port, an open 8000, an open 37777,
        // or an ONVIF endpoint.
        if (!rtspOpen && onvifXaddr == null && !hikvision && !dahua) return null

        // Only an open 37777 sets a manufacturer; every other case leaves it empty.
        val manufacturer = when {
            dahua -> "Dahua"
            else -> ""
        }
        val name = when {
            manufacturer.isNotBlank() -> "$manufacturer · $host"
            onvifXaddr != null -> "ONVIF camera · $host"
            rtspOpen -> "RTSP camera · $host"
            else -> "IP camera · $host"
        }
        // Uses the same keys as parseProbeMatch, so entries from either source are
        // interchangeable; rtspUrl is always null here.
        return JSONObject()
            .put("id", host)
            .put("host", host)
            .put("name", name)
            .put("manufacturer", manufacturer)
            .put("xaddr", onvifXaddr ?: JSONObject.NULL)
            .put("rtspUrl", JSONObject.NULL)
    }

    /**
     * True only when a TCP handshake completes within timeoutMs; a refusal, a timeout or a lookup
     * failure all give false. use closes the socket right away.
     */
    private fun portOpen(host: String, port: Int, timeoutMs: Int): Boolean {
        return try {
            Socket().use { s -> s.connect(InetSocketAddress(host, port), timeoutMs) }
            true
        } catch (_: Exception) {
            false
        }
    }

    /** Lightweight ONVIF check: posts an empty SOAP envelope and looks for a 401 or ONVIF/SOAP markers. */
    private fun looksLikeOnvif(endpoint: String): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            conn = open(endpoint)
            conn.requestMethod = "POST"
            conn.connectTimeout = 500
            conn.readTimeout = 700
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8")
            val body = """<?xml version="1.0" encoding="UTF-8"?><s:Envelope xmlns:s="http://www.w3.org/2003/05/soap-envelope"><s:Body/></s:Envelope>"""
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body) }
            val code = conn.responseCode
            val text = try {
                // For non-2xx codes the error stream holds the reply body.
                val stream = (if (code in 200..299) conn.inputStream else null) ?: conn.errorStream
                stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            } catch (_: Exception) {
                ""
            }
            // Any 401 is accepted without reading the body. Otherwise the body must mention
            // onvif.org, contain both SOAP-ENV and Fault, or contain both onvif and Envelope.
            code == HttpURLConnection.HTTP_UNAUTHORIZED ||
                text.contains("onvif.org", ignoreCase = true) ||
                (text.contains("SOAP-ENV", ignoreCase = true) && text.contains("Fault", ignoreCase = true)) ||
                (text.contains("onvif", ignoreCase = true) && text.contains("Envelope", ignoreCase = true))
        } catch (_: Exception) {
            false
        } finally {
            // Runs on every path, including an exception before conn was assigned.
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }

    /**
     * Takes the first IPv4, non-loopback address in interface enumeration order; it is not limited
     * to Wi-Fi.
     */
    private fun localIpv4(): String? {
        return try {
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return null
            Collections.list(interfaces)
                .flatMap { Collections.list(it.inetAddresses) }
                .filterIsInstance<Inet4Address>()
                .firstOrNull { !it.isLoopbackAddress }
                ?.hostAddress
        } catch (_: Exception) {
            null
        }
    }

    private fun hostsInSubnet(local: String, prefix: Int): List<String> {
        val parts = local.split(".").mapNotNull { it.toIntOrNull() }
        if (parts.size != 4) return emptyList()
        // A first octet above 127 makes ipInt negative. The mask, the range and the ushr
        // formatting work on the bit pattern, so the result is unaffected.
        val ipInt = (parts[0] shl 24) or (parts[1] shl 16) or (parts[2] shl 8) or parts[3]
        // -1 shl 8 is 0xFFFFFF00 for /24. Prefix 0 needs its own case because Int shl by 32 shifts
        // by 0.
        val mask = if (prefix == 0) 0 else (-1 shl (32 - prefix))
        val network = ipInt and mask
        val broadcast = network or mask.inv()
        return ((network + 1) until broadcast).map { addr ->
            String.format(
                "%d.%d.%d.%d",
                (addr ushr 24) and 0xff,
                (addr ushr 16) and 0xff,
                (addr ushr 8) and 0xff,
                addr and 0xff,
            )
        }.take(1025)
    }

    private fun broadcastFor(local: String): String? {
        val parts = local.split(".")
        if (parts.size != 4) return null
        return "${parts[0]}.${parts[1]}.${parts[2]}.255"
    }

    /**
     * Returns the first rtsp URI produced by a candidate's ONVIF call chain, trying xaddr first
     * and then fixed device-service URLs. Failures are caught per candidate, and fallbackRtsp
     * supplies the result when every candidate fails.
     */
    fun resolveStream(host: String, xaddr: String?, username: String, password: String, manufacturer: String?): String {
        val candidates = LinkedHashSet<String>()
        if (!xaddr.isNullOrBlank()) candidates.add(xaddr.trim())
        candidates.add("http://$host/onvif/device_service")
        candidates.add("http://$host:80/onvif/device_service")
        candidates.add("http://$host:8000/onvif/device_service")
        candidates.add("http://$host:8080/onvif/device_service")
        candidates.add("http://$host:8899/onvif/device_service")
        candidates.add("https://$host/onvif/device_service")

        var authRejected = false
        for (device in candidates) {
            try {
                // When GetCapabilities returns nothing, the media URL is derived from the device
                // URL.
                val mediaService = fetchCapabilitiesMedia(device, username, password)
                    ?: guessMediaService(device)
                // Without a profile token the next candidate is tried.
                val profileToken = fetchProfileToken(mediaService, username, password) ?: continue
                val uri = fetchStreamUri(mediaService, profileToken, username, password)
                // A URI that does not start with rtsp, such as an http stream URI, is ignored and
                // the loop moves on.
                if (!uri.isNullOrBlank() && uri.startsWith("rtsp", ignoreCase = true)) return uri
            } catch (e: Exception) {
                val msg = e.message ?: ""
                // A message mentioning 401 or Unauthorized sets authRejected, which only affects
                // the log line below.
                if (msg.contains("401") || msg.contains("Unauthorized", ignoreCase = true)) {
                    authRejected = true
                }
                Log.w(TAG, "resolve via $device failed: ${e.message}")
            }
        }
        // Logging only; the return value is the same either way.
        if (authRejected && username.isNotBlank()) {
            Log.w(TAG, "ONVIF rejected credentials for $host — still returning brand RTSP path for player auth check")
        }
        return fallbackRtsp(host, manufacturer)
    }

    /** Brand-specific RTSP paths to try, main stream first. */
    fun candidateRtspUrls(host: String, manufacturer: String?): List<String> {
        // Matches the manufacturer by case-insensitive substring; a null or unknown manufacturer
        // gets the combined default list.
        val m = (manufacturer ?: "").lowercase()
        val list = mutableListOf<String>()
        // Branches are checked in order, so a name containing two brand words takes the first
        // branch that matches.
        when {
            m.contains("hikvision") -> {
                list.add("rtsp://$host:554/Streaming/Channels/101")
                list.add("rtsp://$host:554/Streaming/Channels/102")
            }
            m.contains("dahua") || m.contains("uniview") -> {
                list.add("rtsp://$host:554/cam/realmonitor?channel=1&subtype=0")
                list.add("rtsp://$host:554/cam/realmonitor?channel=1&subtype=1")
            }
            m.contains("reolink") -> {
                list.add("rtsp://$host:554/Preview_01_main")
                list.add("rtsp://$host:554/Preview_01_sub")
                list.add("rtsp://$host:554/h264Preview_01_main")
                list.add("rtsp://$host:554/h264Preview_01_sub")
            }
            m.contains("tapo") || m.contains("tp-link") -> {
                list.add("rtsp://$host:554/stream1")
                list.add("rtsp://$host:554/stream2")
            }
            else -> {
                // The unknown-brand list holds ten paths, and each main-stream path comes before
                // its sub-stream counterpart.
                list.add("rtsp://$host:554/Streaming/Channels/101")
                list.add("rtsp://$host:554/Preview_01_main")
                list.add("rtsp://$host:554/Preview_01_sub")
                list.add("rtsp://$host:554/cam/realmonitor?channel=1&subtype=0")
                list.add("rtsp://$host:554/stream1")
                list.add("rtsp://$host:554/h264Preview_01_main")
                list.add("rtsp://$host:554/h264Preview_01_sub")
                list.add("rtsp://$host:554/Streaming/Channels/102")
                list.add("rtsp://$host:554/cam/realmonitor?channel=1&subtype=1")
                list.add("rtsp://$host:554/stream2")
            }
        }
        return list
    }

    /**
     * Each call gets a fresh random MessageID. A non-blank types adds a Types element, and a tds:
     * or dn: prefix also adds that namespace declaration so the prefixed type resolves. null gives
     * an untyped Probe.
     */
    private fun probeXml(types: String?): String {
        val messageId = "uuid:${UUID.randomUUID()}"
        val typesBlock = if (!types.isNullOrBlank()) {
            "<d:Types>$types</d:Types>"
        } else {
            ""
        }
        // Only the tds: and dn: prefixes get a namespace declaration; any other prefix is left
        // undeclared.
        val tdsNs = if (types != null && types.startsWith("tds:")) {
            " xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\""
        } else if (types != null && types.startsWith("dn:")) {
            " xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\""
        } else {
            ""
        }
        return """<?xml version="1.0" encoding="UTF-8"?>
<e:Envelope xmlns:e="http://www.w3.org/2003/05/soap-envelope"
 xmlns:w="http://schemas.xmlsoap.org/ws/2004/08/addressing"
 xmlns:d="http://schemas.xmlsoap.org/ws/2005/04/discovery"$tdsNs>
  <e:Header>
    <w:MessageID>$messageId</w:MessageID>
    <w:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</w:To>
    <w:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</w:Action>
  </e:Header>
  <e:Body>
    <d:Probe>$typesBlock</d:Probe>
  </e:Body>
</e:Envelope>"""
    }

    /**
     * Builds a camera entry from a ProbeMatch reply using regexes, not an XML parser. Returns null
     * unless the reply has an http or https XAddr with a readable host.
     */
    private fun parseProbeMatch(xml: String): JSONObject? {
        // A cheap filter that runs before the regex work.
        if (!xml.contains("ProbeMatch", ignoreCase = true) && !xml.contains("XAddrs", ignoreCase = true)) {
            return null
        }
        val xaddrs = tagValues(xml, "XAddrs")
            .flatMap { it.split(Regex("\\s+")) }
            .filter { it.startsWith("http") }
        val endpoint = xaddrs.firstOrNull() ?: return null
        val host = hostFromUrl(endpoint) ?: return null
        val scopes = tagValues(xml, "Scopes")
            .flatMap { it.split(Regex("\\s+")) }
        val name = scopeValue(scopes, "name") ?: scopeValue(scopes, "hardware") ?: "IP camera"
        // The name scope is cut at the first '/', so "X/Y" gives manufacturer X. Otherwise brand
        // words across all scopes are tried, then brand words in the name.
        val manufacturer = scopeValue(scopes, "name")?.substringBefore('/')
            ?: manufacturerFromScopes(scopes)
            ?: manufacturerFromHostHint(name)
        val hardware = scopeValue(scopes, "hardware")
        val label = listOfNotNull(
            manufacturer?.takeIf { it.isNotBlank() },
            hardware,
            host,
        ).distinct().joinToString(" · ")

        return JSONObject()
            .put("id", host)
            .put("host", host)
            .put("name", label.ifBlank { host })
            .put("manufacturer", manufacturer ?: "")
            .put("xaddr", endpoint)
            .put("rtspUrl", JSONObject.NULL)
    }

    /**
     * Only %20 and %2F are decoded; other escapes stay as written. Returns null when no scope has
     * the key or its value is blank.
     */
    private fun scopeValue(scopes: List<String>, key: String): String? {
        val prefix = "onvif://www.onvif.org/$key/"
        val raw = scopes.firstOrNull { it.startsWith(prefix, ignoreCase = true) }?.substringAfter(prefix)
            ?: return null
        return raw.replace("%20", " ").replace("%2F", "/").takeIf { it.isNotBlank() }
    }

    /**
     * Looks for lowercased brand and model words anywhere in the joined scopes; the first match in
     * the listed order wins.
     */
    private fun manufacturerFromScopes(scopes: List<String>): String? {
        val joined = scopes.joinToString(" ").lowercase()
        return when {
            joined.contains("hikvision") -> "Hikvision"
            joined.contains("dahua") -> "Dahua"
            joined.contains("reolink") || joined.contains("p330") -> "Reolink"
            joined.contains("tp-link") || joined.contains("tapo") -> "Tapo"
            joined.contains("axis") -> "Axis"
            joined.contains("uniview") -> "Uniview"
            else -> null
        }
    }

    /**
     * Same first-match-wins check as manufacturerFromScopes, applied to the chosen display name.
     */
    private fun manufacturerFromHostHint(name: String): String? {
        val lower = name.lowercase()
        return when {
            lower.contains("hikvision") -> "Hikvision"
            lower.contains("dahua") -> "Dahua"
            lower.contains("reolink") -> "Reolink"
            lower.contains("tapo") || lower.contains("tp-link") -> "Tapo"
            else -> null
        }
    }

    /**
     * Parses with java.net.URL; a malformed URL or an empty host gives null. A bracketed IPv6 host
     * keeps its brackets.
     */
    private fun hostFromUrl(value: String): String? {
        return try {
            URL(value).host?.takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Matches <prefix:Name …>text</prefix:Name> with any prefix or none. The match is non-greedy,
     * so repeated tags give one value each, and \b stops "XAddrs" from matching a longer tag name.
     * Blank values are dropped.
     */
    private fun tagValues(xml: String, localName: String): List<String> {
        val pattern = Regex(
            "<(?:[\\w-]+:)?$localName\\b[^>]*>([\\s\\S]*?)</(?:[\\w-]+:)?$localName>",
            RegexOption.IGNORE_CASE,
        )
        return pattern.findAll(xml)
            .map { it.groupValues[1].trim() }
            .filter { it.isNotEmpty() }
            .toList()
    }

    /**
     * Asks the device service for its Media capabilities and returns the trimmed text of the first
     * XAddr in the reply, or null when the call fails.
     */
    private fun fetchCapabilitiesMedia(deviceService: String, username: String, password: String): String? {
        val body = """<?xml version="1.0" encoding="UTF-8"?>
<s:Envelope xmlns:s="http://www.w3.org/2003/05/soap-envelope" xmlns:tds="http://www.onvif.org/ver10/device/wsdl">
  <s:Body><tds:GetCapabilities><tds:Category>Media</tds:Category></tds:GetCapabilities></s:Body>
</s:Envelope>"""
        val response = soapPost(
            deviceService,
            "http://www.onvif.org/ver10/device/wsdl/GetCapabilities",
            body,
            username,
            password,
        ) ?: return null
        // The tag must be exactly XAddr followed by '>', so XAddrs elements and tags with
        // attributes do not match.
        val m = Regex("<(?:[\\w-]+:)?XAddr>([^<]+)</(?:[\\w-]+:)?XAddr>", RegexOption.IGNORE_CASE).find(response)
        return m?.groupValues?.get(1)?.trim()
    }

    /**
     * Turns …/onvif/device_service into …/onvif/media_service. The later replaces also rewrite any
     * other "/device" or "Device" in the URL.
     */
    private fun guessMediaService(deviceService: String): String {
        return deviceService
            .replace("device_service", "media_service")
            .replace("/device", "/media")
            .replace("Device", "Media")
    }

    /**
     * Returns the first token="…" attribute anywhere in the GetProfiles reply, in document order,
     * or null when there is none.
     */
    private fun fetchProfileToken(mediaService: String, username: String, password: String): String? {
        val body = """<?xml version="1.0" encoding="UTF-8"?>
<s:Envelope xmlns:s="http://www.w3.org/2003/05/soap-envelope" xmlns:trt="http://www.onvif.org/ver10/media/wsdl">
  <s:Body><trt:GetProfiles/></s:Body>
</s:Envelope>"""
        val response = soapPost(
            mediaService,
            "http://www.onvif.org/ver10/media/wsdl/GetProfiles",
            body,
            username,
            password,
        ) ?: return null
        val tokens = Regex("token=\"([^\"]+)\"").findAll(response).map { it.groupValues[1] }.toList()
        if (tokens.isEmpty()) return null
        return tokens.first()
    }

    /**
     * Requests an RTSP URI over RTP unicast for the profile and returns the trimmed text of the
     * first Uri element.
     */
    private fun fetchStreamUri(mediaService: String, profileToken: String, username: String, password: String): String? {
        val body = """<?xml version="1.0" encoding="UTF-8"?>
<s:Envelope xmlns:s="http://www.w3.org/2003/05/soap-envelope" xmlns:trt="http://www.onvif.org/ver10/media/wsdl" xmlns:tt="http://www.onvif.org/ver10/schema">
  <s:Body>
    <trt:GetStreamUri>
      <trt:StreamSetup>
        <tt:Stream>RTP-Unicast</tt:Stream>
        <tt:Transport><tt:Protocol>RTSP</tt:Protocol></tt:Transport>
      </trt:StreamSetup>
      <trt:ProfileToken>$profileToken</trt:ProfileToken>
    </trt:GetStreamUri>
  </s:Body>
</s:Envelope>"""
        val response = soapPost(
            mediaService,
            "http://www.onvif.org/ver10/media/wsdl/GetStreamUri",
            body,
            username,
            password,
        ) ?: return null
        val m = Regex("<(?:[\\w-]+:)?Uri>([^<]+)</(?:[\\w-]+:)?Uri>", RegexOption.IGNORE_CASE).find(response)
        return m?.groupValues?.get(1)?.trim()
    }

    /**
     * Returns one path by manufacturer substring. For each brand shared with candidateRtspUrls it
     * matches that list's first entry, and an unknown or null manufacturer gets the default list's
     * first path.
     */
    private fun fallbackRtsp(host: String, manufacturer: String?): String {
        val m = (manufacturer ?: "").lowercase()
        return when {
            m.contains("hikvision") -> "rtsp://$host:554/Streaming/Channels/101"
            m.contains("dahua") || m.contains("uniview") -> "rtsp://$host:554/cam/realmonitor?channel=1&subtype=0"
            m.contains("reolink") -> "rtsp://$host:554/Preview_01_main"
            m.contains("tapo") || m.contains("tp-link") -> "rtsp://$host:554/stream1"
            m.contains("axis") -> "rtsp://$host:554/axis-media/media.amp?videocodec=h264"
            else -> "rtsp://$host:554/Streaming/Channels/101"
        }
    }

    /**
     * Inserts an s:Header whose UsernameToken password is Base64(SHA-1(nonce bytes + Created +
     * password)). The body comes back unchanged when username is blank, a Security header is
     * already present, there is no <s:Body, or building fails.
     */
    private fun withWsSecurity(body: String, username: String, password: String): String {
        if (username.isBlank() || body.contains("<wsse:Security")) return body
        return try {
            val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
            // Locale.US and UTC fix the digits and the format; the same string goes into both the
            // digest and the header.
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            fmt.timeZone = TimeZone.getTimeZone("UTC")
            val created = fmt.format(Date())
            val digester = MessageDigest.getInstance("SHA-1")
            // Hashes the raw nonce bytes, while the header carries the Base64 form of the nonce.
            digester.update(nonce)
            digester.update(created.toByteArray(Charsets.UTF_8))
            digester.update(password.toByteArray(Charsets.UTF_8))
            val digest = digester.digest()
            val encNonce = Base64.encodeToString(nonce, Base64.NO_WRAP)
            val encDigest = Base64.encodeToString(digest, Base64.NO_WRAP)
            val security = """
  <s:Header>
    <wsse:Security xmlns:wsse="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd" xmlns:wsu="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd">
      <wsse:UsernameToken>
        <wsse:Username>$username</wsse:Username>
        <wsse:Password Type="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest">$encDigest</wsse:Password>
        <wsse:Nonce EncodingType="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary">$encNonce</wsse:Nonce>
        <wsu:Created>$created</wsu:Created>
      </wsse:UsernameToken>
    </wsse:Security>
  </s:Header>""".trimIndent()
            // Replaces every "<s:Body"; each request body built in this object contains exactly
            // one.
            if (body.contains("<s:Body")) {
                body.replace("<s:Body", "$security\n  <s:Body")
            } else body
        } catch (_: Exception) { body }
    }

    /**
     * Makes up to three POST attempts, the first without an Authorization header. After a 401 it
     * builds Digest credentials from the challenge, or Basic when Digest cannot be built, and
     * tries again. Returns the body of a 2xx or error reply, and null on exceptions, on a 401
     * without a challenge, or after three 401s.
     */
    private fun soapPost(endpoint: String, action: String, body: String, username: String, password: String): String? {
        // Computed once, so every retry resends the same nonce and Created value.
        val messageBody = withWsSecurity(body, username, password)
        var authorization: String? = null
        repeat(3) {
            val conn = open(endpoint)
            try {
                conn.requestMethod = "POST"
                conn.connectTimeout = 4000
                conn.readTimeout = 6000
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8")
                conn.setRequestProperty("SOAPAction", "\"$action\"")
                // Set only from the second attempt onward.
                authorization?.let { conn.setRequestProperty("Authorization", it) }
                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(messageBody) }
                val code = conn.responseCode
                if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    val challenge = conn.getHeaderField("WWW-Authenticate") ?: return null
                    // The Digest uri is the URL path, or "/" when it is empty; any query string is
                    // left out.
                    val path = URL(endpoint).path.ifBlank { "/" }
                    authorization = digestAuth(challenge, "POST", path, username, password)
                        ?: basicAuth(username, password)
                    return@repeat
                }
                // The elvis applies only to errorStream: a 2xx reads inputStream, and any other
                // code returns the error body as text, for example a SOAP fault sent with a 500.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream ?: return null
                return stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } catch (e: Exception) {
                Log.w(TAG, "soapPost $endpoint: ${e.message}")
                return null
            } finally {
                // Runs after every attempt, including the early returns inside try.
                conn.disconnect()
            }
        }
        return null
    }

    /**
     * An https URL yields the HTTPS subclass; a non-HTTP scheme fails the cast and throws.
     */
    private fun open(endpoint: String): HttpURLConnection {
        // https endpoints keep the platform's certificate and hostname checks.
        return URL(endpoint).openConnection() as HttpURLConnection
    }

    /**
     * Base64 of "user:password" with no line wraps.
     */
    private fun basicAuth(username: String, password: String): String =
        "Basic " + Base64.encodeToString("$username:$password".toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    /**
     * Computes HA1 = MD5(user:realm:password) and HA2 = MD5(method:uri). With qop the response is
     * MD5(HA1:nonce:nc:cnonce:qop:HA2), without it MD5(HA1:nonce:HA2). Returns null for a
     * non-Digest challenge or a missing realm or nonce, which makes soapPost use Basic instead.
     */
    private fun digestAuth(challenge: String, method: String, uri: String, username: String, password: String): String? {
        if (!challenge.trim().startsWith("Digest", ignoreCase = true)) return null
        val realm = digestAuthParam(challenge, "realm") ?: return null
        val nonce = digestAuthParam(challenge, "nonce") ?: return null
        val qop = digestAuthParam(challenge, "qop")
        val opaque = digestAuthParam(challenge, "opaque")
        // nc is always 00000001; each 401 produces a new header with a fresh 16-hex-character
        // cnonce.
        val nc = "00000001"
        val cnonce = UUID.randomUUID().toString().replace("-", "").take(16)
        val ha1 = md5("$username:$realm:$password")
        val ha2 = md5("$method:$uri")
        val response = if (qop != null) {
            md5("$ha1:$nonce:$nc:$cnonce:$qop:$ha2")
        } else {
            md5("$ha1:$nonce:$ha2")
        }
        val parts = mutableListOf(
            "username=\"$username\"",
            "realm=\"$realm\"",
            "nonce=\"$nonce\"",
            "uri=\"$uri\"",
            "response=\"$response\"",
        )
        if (qop != null) {
            // qop and nc are written unquoted, cnonce quoted.
            parts.add("qop=$qop")
            parts.add("nc=$nc")
            parts.add("cnonce=\"$cnonce\"")
        }
        if (opaque != null) parts.add("opaque=\"$opaque\"")
        return "Digest ${parts.joinToString(", ")}"
    }

    /**
     * Returns the first quoted value for name, ignoring case; a parameter without quotes gives
     * null.
     */
    private fun digestAuthParam(challenge: String, name: String): String? {
        return Regex("${name}\\s*=\\s*\"([^\"]+)\"", RegexOption.IGNORE_CASE)
            .find(challenge)
            ?.groupValues
            ?.get(1)
    }

    /**
     * Lowercase hex with two digits per byte, so the result is 32 characters.
     */
    private fun md5(value: String): String {
        val bytes = MessageDigest.getInstance("MD5").digest(value.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
