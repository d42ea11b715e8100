/*
 * Checks the score overlay the module paints onto the live stream: the drawn scores, the winner
 * card, the club logo and name, country badges, and the rules that turn an updateOverlay map into
 * the module's overlay fields. Drawing tests go live to a loopback Listener with a shadow back
 * camera, then read the bitmap held by the stream's first GL filter. Positions are given in a
 * 1920x1080 master frame and scaled by 2/3 to the 1280x720 overlay. Parsing tests need no stream
 * and read the module's fields by name through field.
 */
package com.drabenia

import android.graphics.Bitmap
import android.graphics.Color
import com.drabenia.example.Host
import com.drabenia.example.runMainUntil
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.pedro.library.generic.GenericStream
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OverlayTest {
  private val host = Host()
  private val module = host.module
  private val ingest = Listener()

  @After fun tearDown() = ingest.close()

  /**
   * Scores are passed as doubles, the way numbers arrive over the bridge. Any extra key-value
   * pairs are appended to the side.
   */
  private fun side(name: String, score: Int, vararg more: Any?) = JavaOnlyMap.of("name", name, "score", score.toDouble(), *more)

  private fun update(vararg fields: Any?) = host.call("overlay") { module.updateOverlay(JavaOnlyMap.of(*fields), it) }

  private fun goLive() {
    host.addCamera("0")
    host.grantCamera()
    // Only an ingest URL is given, pointing at the loopback Listener.
    host.call("stream") { module.startStream(JavaOnlyMap.of("ingestUrl", "rtmp://127.0.0.1:${ingest.port}/live2/k"), "720p", it) }
  }

  private fun image(): Bitmap? = module.field<GenericStream>("stream").glInterface.filters.firstOrNull()?.lastImage

  /** After an update has been painted: the pixels of a region of the 1280x720 overlay, given in the overlay's 1920x1080 master frame. */
  private fun region(left: Int, top: Int, right: Int, bottom: Int): List<Int> {
    val bitmap = image()!!
    // Area scales by 4/9. A 196x62 master region becomes 130x41 = 5330 pixels in an array of 5400
    // slots, and the surplus stays zero in every snapshot.
    val pixels = IntArray((right - left) * (bottom - top) * 4 / 9)
    bitmap.getPixels(pixels, 0, (right - left) * 2 / 3, left * 2 / 3, top * 2 / 3, (right - left) * 2 / 3, (bottom - top) * 2 / 3)
    return pixels.toList()
  }

  @Test fun updateOverlayDrawsScoresAndTheWinnerOntoTheStream() {
    goLive()
    update("sides", JavaOnlyArray.of(side("Ana", 3), side("Ben", 2)), "raceTo", 7.0)
    val scores = region(862, 966, 1058, 1028)
    // The point (1764, 78) in the logo area must have this exact RGB.
    val logo = image()!!.getPixel(1764 * 2 / 3, 78 * 2 / 3)
    assertEquals(listOf(212, 175, 55), listOf(Color.red(logo), Color.green(logo), Color.blue(logo)))
    update("sides", JavaOnlyArray.of(side("Ana", 4), side("Ben", 2)), "raceTo", 7.0)
    // Snapshot of the card area before any winner is set.
    val card = region(520, 300, 1400, 560)
    assertNotEquals(scores, region(862, 966, 1058, 1028))
    update("sides", JavaOnlyArray.of(side("Ana", 7), side("Ben", 2)), "raceTo", 7.0, "winner", JavaOnlyMap.of("name", "Ana", "score", "7-2"))
    val withCard = region(520, 300, 1400, 560)
    // Setting a winner must change more than half of the card's pixels.
    assertTrue(card.zip(withCard).count { it.first != it.second } > card.size / 2)
  }

  @Test fun clubLogoAndClubName() {
    val hits = AtomicInteger()
    val png = ByteArrayOutputStream().also {
      Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
      createContext("/logo.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { body -> body.write(png) } }
      // Counts requests to the 404 path, so the test can see whether a failed logo is fetched
      // again.
      createContext("/missing.png") { hits.incrementAndGet(); it.sendResponseHeaders(404, -1) }
      start()
    }
    try {
      goLive()
      val base = "http://127.0.0.1:${server.address.port}"
      update("clubName", "Alpha Club")
      val alpha = region(36, 36, 120, 120)
      update("clubName", "Zeta Room")
      assertNotEquals(alpha, region(36, 36, 120, 120))
      update("clubLogoUrl", "$base/missing.png")
      // A failed fetch clears the stored logo URL. Setting the same URL again fetches it again, so
      // failures are not remembered.
      runMainUntil(5_000) { hits.get() == 1 && module.field<String>("overlayClubLogoUrl") == "" }
      update("clubLogoUrl", "$base/missing.png")
      runMainUntil(5_000) { hits.get() == 2 && module.field<String>("overlayClubLogoUrl") == "" }
      assertEquals(2, hits.get())
      update("clubLogoUrl", "$base/logo.png")
      // The blue 64x64 logo is expected to cover overlay pixel (52, 52).
      runMainUntil(5_000) { image()!!.getPixel(52, 52) == Color.BLUE }
      assertEquals(Color.BLUE, image()!!.getPixel(52, 52))
      update("clubLogoUrl", "")
      // An empty URL removes the logo.
      runMainUntil(5_000) { image()!!.getPixel(52, 52) != Color.BLUE }
      assertNotEquals(Color.BLUE, image()!!.getPixel(52, 52))
    } finally {
      server.stop(0)
    }
  }

  @Test fun countryCodesAndFlagEmojiGetTheCodeBadge() {
    goLive()
    fun flagRegion(vararg flag: Any?): List<Int> {
      update("sides", JavaOnlyArray.of(side("Ana", 1, *flag), side("Ben", 1)))
      return region(54, 980, 104, 1014)
    }
    val none = flagRegion()
    val code = flagRegion("countryCode", "es")
    // A country code draws a badge that differs from no flag, and the flag emoji draws exactly the
    // same badge as the code.
    assertNotEquals(none, code)
    assertEquals(code, flagRegion("flag", "\uD83C\uDDEA\uD83C\uDDF8"))
  }

  @Test fun overlayParsingRules() {
    // The non-map entry is skipped. Stats are truncated and clamped: 150.7 becomes 99, -3 becomes
    // 0, 2.9 becomes 2 and 130 becomes 120. Only balls 3 and 15 survive, dropping 0, 16 and the
    // string.
    update("sides", JavaOnlyArray.of(
      "not a side",
      side("Ana", 2, "breakAndRuns", 150.7, "goldenBreaks", -3.0, "runouts", 2.9, "rackScore", 130.0, "pocketedBalls", JavaOnlyArray.of(0, 3.0, 15, 16, "x")),
      side("Ben", 1),
    ))
    val sides = module.field<List<ScoreOverlay.Side>>("overlaySides")
    assertEquals(listOf("Ana", "Ben"), sides.map { it.name })
    assertEquals(listOf(99, 0, 2, 120), sides[0].let { listOf(it.breakAndRuns, it.goldenBreaks, it.runouts, it.rackScore) })
    assertEquals(listOf(3, 15), sides[0].pocketedBalls)
    // An empty sides array keeps the previous sides. A timeout of 125 s formats as 2:05 with the
    // name uppercased, and a blank winner name gives no winner.
    update("sides", JavaOnlyArray.of(), "timeout", JavaOnlyMap.of("remainingSec", 125.0, "name", "ana"), "paused", true, "cameraStatus", "ERROR",
      "winner", JavaOnlyMap.of("name", " ", "score", "7-5"))
    assertEquals(sides, module.field<List<ScoreOverlay.Side>>("overlaySides"))
    assertEquals("TIMEOUT  2:05  ·  ANA", module.field<String>("overlayTimeout"))
    assertEquals(true to "ERROR", module.field<Boolean>("overlayPaused") to module.field<String>("overlayCameraStatus"))
    assertNull(module.field<ScoreOverlay.WinnerInfo?>("overlayWinner"))
    // Paused and cameraStatus, absent from this update, return to false and CONNECTED. The
    // winner's name is trimmed.
    update("timeout", JavaOnlyMap.of("remainingSec", 61.0), "winner", JavaOnlyMap.of("name", "Ana ", "score", "7-5"))
    assertEquals("TIMEOUT  1:01", module.field<String>("overlayTimeout"))
    assertEquals(false to "CONNECTED", module.field<Boolean>("overlayPaused") to module.field<String>("overlayCameraStatus"))
    assertEquals(ScoreOverlay.WinnerInfo("Ana", "7-5"), module.field<ScoreOverlay.WinnerInfo?>("overlayWinner"))
    // Zero remaining seconds clears the timeout text.
    update("timeout", JavaOnlyMap.of("remainingSec", 0.0))
    assertEquals("", module.field<String>("overlayTimeout"))
  }

  @Test fun countryCodeResolution() {
    // The code is trimmed and uppercased. A valid flag emoji wins over an invalid code, while
    // plain letters in the flag slot or a single indicator with a three-letter code give nothing.
    assertEquals("ES", ScoreOverlay.resolveCountryCode("", " es "))
    assertEquals("FR", ScoreOverlay.resolveCountryCode("\uD83C\uDDEB\uD83C\uDDF7", "E1"))
    assertEquals("", ScoreOverlay.resolveCountryCode("FR", ""))
    assertEquals("", ScoreOverlay.resolveCountryCode("\uD83C\uDDEB", "FRA"))
  }

  @Test fun sidePlayersAndHighlights() {
    // Names split on & and are trimmed, and a side with only blanks becomes Player.
    assertEquals(listOf("Ana", "Ben"), ScoreOverlay.Side("Ana  &Ben").players)
    assertEquals(listOf("Player"), ScoreOverlay.Side(" & ").players)
    // Highlights appear in the order golden breaks, break-and-runs, runouts, and zero counts are
    // left out.
    assertEquals("★ GB 1   ⚡ B&R 2   » RO 3", ScoreOverlay.Side("A", goldenBreaks = 1, breakAndRuns = 2, runouts = 3).highlightLine())
    assertEquals("⚡ B&R 2", ScoreOverlay.Side("A", breakAndRuns = 2).highlightLine())
    assertEquals("", ScoreOverlay.Side("A").highlightLine())
  }
}
