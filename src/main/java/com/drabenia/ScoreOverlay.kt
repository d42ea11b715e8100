/*
 * Renders a pool-match scoreboard overlay into a transparent ARGB bitmap, laying everything out in
 * a fixed 1920×1080 master space and scaling the canvas to the requested size. draw keeps two
 * reusable bitmaps and alternates between them, so the bitmap it returns is not the one written by
 * the next call. Each frame is drawn in this order: a faint lower gradient, an optional winner
 * card or centred status box, the two corner marks, and then the scoreboard panel with its info
 * rail and a two-side or three-side body. load, draw, release and invalidateClubMark all
 * synchronize on drawLock. Flag images come from FlagCache, which downloads them on a background
 * pool, so a country-code badge is shown until the image arrives.
 */
package com.drabenia

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * A singleton that holds the double buffers, the decoded logos and the typefaces; the public
 * methods that touch this shared state take drawLock, so only one thread changes buffer or logo
 * fields at a time.
 */
object ScoreOverlay {
  /**
   * When passed to draw with a non-blank name, this replaces any status message with the winner
   * card; score is free text appended after "FINAL SCORE".
   */
  data class WinnerInfo(
    val name: String,
    val score: String = ""
  )
  /**
   * Every coordinate below is in this master space; draw scales by w/1920 and h/1080, so a
   * 1280×720 target draws each master unit at about 0.667 pixels on both axes.
   */
  private const val MASTER_WIDTH = 1920
  private const val MASTER_HEIGHT = 1080

  /**
   * One of two output bitmaps at the current size; draw writes into whichever useBufferA selects
   * and then flips the flag, so consecutive calls return different bitmaps.
   */
  @Volatile
  private var bufferA: Bitmap? = null

  @Volatile
  private var bufferB: Bitmap? = null

  /**
   * Canvas bound to bufferA; it is recreated together with the bitmaps so it never points at a
   * discarded buffer.
   */
  @Volatile
  private var canvasA: Canvas? = null

  @Volatile
  private var canvasB: Canvas? = null

  /**
   * Selects the buffer the next draw writes into; flipped on every draw, so after allocation the
   * first call writes A, the second B, the third A again.
   */
  @Volatile
  private var useBufferA = true

  /**
   * Brand bitmap decoded by load; the top-right corner falls back to a drawn text plaque while
   * this is null or recycled.
   */
  @Volatile
  private var logo: Bitmap? = null

  /**
   * Cached output of roundedMark, reused only while roundedLogoSrc is the identical source bitmap
   * and roundedLogoSize matches.
   */
  @Volatile
  private var roundedLogo: Bitmap? = null

  @Volatile
  private var roundedLogoSize: Int = 0

  @Volatile
  private var roundedLogoSrc: Bitmap? = null

  /**
   * Monitor for all buffer and logo state; JVM monitors are reentrant, so release can call
   * invalidateClubMark while already holding it.
   */
  private val drawLock = Any()

  /**
   * Drops the rounded-mark cache, so the next roundedMark call rebuilds it from its source.
   */
  fun invalidateClubMark() {
    synchronized(drawLock) {
      roundedLogo = null
      roundedLogoSrc = null
      roundedLogoSize = 0
    }
  }

  /**
   * Frees the flag cache, the rounded mark and both buffers; the brand logo is kept. A draw after
   * this reallocates both buffers, because the null checks fail.
   */
  fun release() {
    synchronized(drawLock) {
      FlagCache.clear()
      invalidateClubMark()
      bufferA = null
      canvasA = null
      bufferB = null
      canvasB = null
    }
  }

  // Overlay palette.
  private val ink = Color.rgb(248, 250, 252)
  private val muted = Color.rgb(156, 163, 175)
  private val line = Color.argb(40, 255, 255, 255)
  private val surface = Color.argb(248, 14, 17, 23)
  /**
   * Gold is shared by highlight lines, timeout text, country-code badges and the winner card, so
   * changing it recolours all of them.
   */
  private val gold = Color.rgb(251, 191, 36)
  private val coral = Color.rgb(255, 59, 48)

  /**
   * Created once per process; if a family name is not available, Typeface.create falls back to the
   * default family, keeping the BOLD style.
   */
  private val black: Typeface = Typeface.create("sans-serif-black", Typeface.BOLD)
  private val medium: Typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)

  /**
   * One competitor, either a single player or a doubles pair written as "A & B". score is racks
   * won and is compared with raceTo; rackScore and pocketedBalls are only shown in the rotation
   * pod.
   */
  data class Side(
      val name: String,
      val score: Int = 0,
      val breakAndRuns: Int = 0,
      val goldenBreaks: Int = 0,
      val runouts: Int = 0,
      val rackScore: Int = 0,
      val pocketedBalls: List<Int> = emptyList(),
      val flag: String = "",
      val countryCode: String = ""
  ) {
    // Splits on '&' with any surrounding spaces, so "Ann & Bob" gives [Ann, Bob]; a blank or
    // "&"-only name yields ["Player"], so the list is never empty. A size above 1 selects doubles
    // font sizes.
    val players: List<String>
      get() = name.split(Regex("\\s*&\\s*"))
          .map { it.trim() }
          .filter { it.isNotBlank() }
          .ifEmpty { listOf("Player") }

    // Joins only the non-zero counters, always in GB, B&R, RO order and separated by three spaces;
    // goldenBreaks 1 and runouts 2 gives "★ GB 1   » RO 2". All zero gives "", which the callers
    // treat as having no second line.
    fun highlightLine(): String {
      val parts = mutableListOf<String>()
      if (goldenBreaks > 0) parts.add("★ GB $goldenBreaks")
      if (breakAndRuns > 0) parts.add("⚡ B&R $breakAndRuns")
      if (runouts > 0) parts.add("» RO $runouts")
      return parts.joinToString("   ")
    }
  }

  /**
   * Decodes the brand drawable only when it is missing or recycled, so repeated calls are cheap.
   * The lock keeps this from swapping logo in the middle of a draw.
   */
  fun load(context: Context) {
    synchronized(drawLock) {
      if (logo == null || logo?.isRecycled == true) {
        logo = BitmapFactory.decodeResource(context.resources, R.drawable.cuelive_logo_horizontal)
      }
    }
  }

  /**
   * Returns one of the two shared buffers. That same bitmap is erased and redrawn two calls later,
   * so the caller must finish with it before then. width and height set the output size, and the
   * layout itself stays in master units.
   */
  fun draw(
      width: Int,
      height: Int,
      sides: List<Side>,
      raceTo: Int,
      game: String,
      club: String,
      table: String,
      clubLogo: Bitmap?,
      timeout: String,
      paused: Boolean,
      cameraStatus: String = "CONNECTED",
      winner: WinnerInfo? = null
  ): Bitmap =
      synchronized(drawLock) {
        // Requests smaller than 640×360 are raised to that size per axis, so a 320×180 request
        // still returns a 640×360 bitmap.
        val w = width.coerceAtLeast(640)
        val h = height.coerceAtLeast(360)
        var a = bufferA
        var b = bufferB

        // If either buffer is missing, recycled, immutable or the wrong size, both are reallocated
        // together, which keeps A and B the same size; changing from 1920×1080 to 1280×720
        // discards both.
        if (a == null || a.isRecycled || !a.isMutable || a.width != w || a.height != h ||
            b == null || b.isRecycled || !b.isMutable || b.width != w || b.height != h ||
            canvasA == null || canvasB == null) {
          a = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
          b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
          bufferA = a
          canvasA = Canvas(a)
          bufferB = b
          canvasB = Canvas(b)
        }

        // The buffer is chosen and the flag flipped before drawing, so an exception during drawing
        // still advances to the other buffer on the next call.
        val current = if (useBufferA) a else b
        val canvas = if (useBufferA) canvasA!! else canvasB!!
        useBufferA = !useBufferA
        // The reused buffer still holds the frame from two calls ago, so it is cleared to
        // transparent; eraseColor works on pixels and ignores the canvas transform.
        current.eraseColor(Color.TRANSPARENT)

        // Saving here and restoring in finally keeps the scale from piling up on the reused
        // canvas; without the restore, each call would multiply the previous scale.
        val state = canvas.save()
        try {
          if (w != MASTER_WIDTH || h != MASTER_HEIGHT) {
            canvas.scale(
              w.toFloat() / MASTER_WIDTH.toFloat(),
              h.toFloat() / MASTER_HEIGHT.toFloat()
            )
          }
          // At most three sides are drawn, so a fourth is dropped; an empty list is replaced by
          // two placeholder players.
          val shownSides = sides.take(3).ifEmpty { listOf(Side("Player 1"), Side("Player 2")) }
          val boardHeight = 152f
          // The board is 152 tall with a 28 margin: top = 1080 − 28 − 152 = 900, bottom 1052,
          // spanning x 28 to 1892.
          val boardTop = MASTER_HEIGHT - 28f - boardHeight
          val board = RectF(
            28f,
            boardTop,
            MASTER_WIDTH - 28f,
            boardTop + boardHeight
          )

          // Lower-third backing: a faint transparent-to-dark gradient so the
          // lower part of the frame blends into the scoreboard panel.
          val lowerGradient = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The gradient runs from 88% of the height (y 950.4) to the bottom edge and stays
            // mostly transparent, darkening only slightly at the bottom.
            shader = LinearGradient(
              0f,
              MASTER_HEIGHT * 0.88f,
              0f,
              MASTER_HEIGHT.toFloat(),
              Color.TRANSPARENT,
              Color.argb(72, 10, 8, 6),
              Shader.TileMode.CLAMP
            )
          }
          canvas.drawRect(
            0f,
            MASTER_HEIGHT * 0.88f,
            MASTER_WIDTH.toFloat(),
            MASTER_HEIGHT.toFloat(),
            lowerGradient
          )

          // A non-blank timeout string always wins; otherwise paused beats camera state. Camera
          // statuses other than "DISCONNECTED" and "ERROR" give "", and then no centre box is
          // drawn.
          val layoutStatus = timeout.ifBlank {
            when {
              paused -> "PAUSED"
              cameraStatus == "DISCONNECTED" -> "CAMERA RECONNECTING"
              cameraStatus == "ERROR" -> "CAMERA OFFLINE"
              else -> ""
            }
          }
          // The winner card and the status box occupy the same centred area, so only one of them
          // is drawn, and the winner takes priority.
          if (winner != null && winner.name.isNotBlank()) {
            drawWinnerCard(canvas, MASTER_WIDTH, MASTER_HEIGHT, winner.name, winner.score)
          } else if (layoutStatus.isNotBlank()) {
            drawCenterMessage(canvas, MASTER_WIDTH, MASTER_HEIGHT, layoutStatus)
          }
          // The corner marks are drawn before the panel; they sit at the top of the frame, so they
          // do not overlap it.
          drawCornerClubMark(canvas, clubLogo, club)
          drawCornerCueLiveBrand(canvas, MASTER_WIDTH)
          // Single-tone scoreboard panel.
          val panel = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(252, 14, 18, 26)
            setShadowLayer(14f, 0f, 4f, Color.argb(48, 16, 12, 8))
          }
          canvas.drawRoundRect(board, 14f, 14f, panel)
          canvas.drawRoundRect(
            board,
            14f,
            14f,
            stroke(Color.argb(55, 255, 255, 255), 1.2f)
          )

          // The top 44 units form the info rail: the divider is at y 944, and the content below
          // runs from 948 to 1046, so its centre is y 997.
          val railHeight = 44f
          val divider = board.top + railHeight
          canvas.drawLine(
            board.left + 16f,
            divider,
            board.right - 16f,
            divider,
            stroke(Color.argb(60, 255, 255, 255), 1.2f)
          )
          drawRail(canvas, board, game, table, raceTo)

          val content = RectF(
            board.left,
            divider + 4f,
            board.right,
            board.bottom - 6f
          )
          // Exactly three sides use the triple layout; one or two sides use drawPair, which fills
          // a missing right side with "Player 2".
          if (shownSides.size >= 3) drawTriple(canvas, content, shownSides, raceTo, game) else drawPair(canvas, content, shownSides, raceTo, game)
          // This is the value of the synchronized block and so of draw; the finally block still
          // restores the canvas before it is returned.
          current
        } finally {
          canvas.restoreToCount(state)
        }
      }

  /**
   * An 84-unit square slot at (36, 36). A supplied bitmap is fitted into it; otherwise a plaque
   * with initials is drawn.
   */
  private fun drawCornerClubMark(canvas: Canvas, clubMark: Bitmap?, club: String) {
    val size = 84f
    val margin = 36f
    val rect = RectF(margin, margin, margin + size, margin + size)

    if (clubMark != null && !clubMark.isRecycled) {
      // Fit the logo into the slot box, preserving its aspect ratio.
      val scale = minOf(rect.width() / clubMark.width, rect.height() / clubMark.height)
      val dw = clubMark.width * scale
      val dh = clubMark.height * scale
      val dst = RectF(
        rect.centerX() - dw / 2f,
        rect.centerY() - dh / 2f,
        rect.centerX() + dw / 2f,
        rect.centerY() + dh / 2f
      )
      // Drawn straight from the supplied bitmap with bitmap filtering; roundedMark is not used
      // here.
      val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
      canvas.drawBitmap(clubMark, null, dst, p)
      return
    }

    // Fallback: subtle rounded plaque with club initials.
    val plaque = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.argb(240, 18, 21, 28)
    }
    canvas.drawRoundRect(rect, 16f, 16f, plaque)
    canvas.drawRoundRect(rect, 16f, 16f, stroke(Color.argb(45, 255, 255, 255), 1f))
    // Takes the first letter of each word and keeps two: "Green Baize Club" gives "GB". A blank
    // club name gives "CL".
    val initials = club.trim()
        .split(Regex("\\s+"))
        .filter { it.isNotBlank() }
        .map { it.first() }
        .joinToString("")
        .take(2)
        .uppercase()
        .ifBlank { "CL" }
    val initialsPaint = paint(black, 28f, ink).apply { textAlign = Paint.Align.CENTER }
    canvas.drawText(initials, rect.centerX(), rect.centerY() + 10f, initialsPaint)
  }

  /**
   * A 240×84 slot at the top-right; with a 1920 master width, left = 1920 − 240 − 36 = 1644.
   */
  private fun drawCornerCueLiveBrand(canvas: Canvas, masterW: Int) {
    val w = 240f
    val h = 84f
    val margin = 36f
    val left = masterW - w - margin
    val rect = RectF(left, margin, left + w, margin + h)

    // Uses the same aspect-preserving fit as the club mark.
    logo?.let { bmp ->
      if (!bmp.isRecycled) {
        val scale = minOf(rect.width() / bmp.width, rect.height() / bmp.height)
        val dw = bmp.width * scale
        val dh = bmp.height * scale
        val dst = RectF(
          rect.centerX() - dw / 2f,
          rect.centerY() - dh / 2f,
          rect.centerX() + dw / 2f,
          rect.centerY() + dh / 2f
        )
        val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
        canvas.drawBitmap(bmp, null, dst, p)
        return
      }
    }

    // Fallback: "CueLive" text — with drop shadow so it reads over the video
    val mark = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.argb(240, 18, 21, 28)
      setShadowLayer(14f, 0f, 6f, Color.argb(120, 0, 0, 0))
    }
    canvas.drawRoundRect(rect, 18f, 18f, mark)
    canvas.drawRoundRect(rect, 18f, 18f, stroke(line, 1.5f))
    // The two halves of the text mark meet at the centre: the first is right-aligned to end at
    // centerX, and the second is left-aligned to start there.
    val labelCue = paint(black, 26f, Color.WHITE).apply { textAlign = Paint.Align.RIGHT }
    val labelLive = paint(black, 26f, Color.parseColor("#D4AF37")).apply { textAlign = Paint.Align.LEFT }
    val baseY = rect.centerY() + 10f
    canvas.drawText("Cue", rect.centerX(), baseY, labelCue)
    canvas.drawText("Live", rect.centerX(), baseY, labelLive)
  }

  /**
   * "Hill" pill badge.
   */
  private fun drawHillBadge(canvas: Canvas, cx: Float, cy: Float, w: Float = 82f, h: Float = 30f) {
    // Using h/2 as the corner radius makes both ends fully round, so the default 82×30 badge is a
    // pill.
    val rect = RectF(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f)
    val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(217, 119, 6) } // amber
    canvas.drawRoundRect(rect, h / 2f, h / 2f, bg)
    canvas.drawRoundRect(rect, h / 2f, h / 2f, stroke(Color.rgb(253, 224, 71), 1f))

    // Draw a sharp star
    val sx = rect.left + 17f
    val starSize = 4.5f
    val path = Path().apply {
      moveTo(sx, cy - starSize)
      lineTo(sx + starSize * 0.35f, cy - starSize * 0.35f)
      lineTo(sx + starSize, cy)
      lineTo(sx + starSize * 0.35f, cy + starSize * 0.35f)
      lineTo(sx, cy + starSize)
      lineTo(sx - starSize * 0.35f, cy + starSize * 0.35f)
      lineTo(sx - starSize, cy)
      lineTo(sx - starSize * 0.35f, cy - starSize * 0.35f)
      close()
    }
    val starPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    canvas.drawPath(path, starPaint)

    // Draw the text
    val text = "HILL"
    val tp = paint(black, 14f, Color.WHITE)
    val fm = tp.fontMetrics
    // Ascent is negative, so cy − (ascent + descent) / 2 centres the glyph box on cy; with ascent
    // −13 and descent 3, the baseline lands at cy + 5.
    val baseline = cy - (fm.ascent + fm.descent) / 2f
    // The text starts 9 right of the star's centre, leaving the star inside the left end of the
    // pill.
    canvas.drawText(text, sx + 9f, baseline, tp)
  }

  /**
   * Measures every piece first and then centres the row "ball, game, ·, table, ·, race" on the
   * board's centre line.
   */
  private fun drawRail(
    canvas: Canvas,
    board: RectF,
    game: String,
    table: String,
    raceTo: Int
  ) {
    val ballSize = 26f
    // board.top + 22 is the vertical middle of the 44-unit rail.
    val centerY = board.top + 22f

    val gameText = gameLabel(game)
    // A blank table name shows as "TABLE 01"; anything else is uppercased.
    val tableText = table.ifBlank { "TABLE 01" }.uppercase()
    val raceText = "RACE TO $raceTo"

    val gamePaint = paint(medium, 16f, ink)
    val detailPaint = paint(medium, 16f, Color.rgb(148, 163, 184))
    val racePaint = paint(medium, 16f, Color.rgb(203, 213, 225))
    val dotPaint = paint(medium, 18f, Color.rgb(100, 116, 139))

    val gw = gamePaint.measureText(gameText)
    val dw = detailPaint.measureText(tableText)
    val rw = racePaint.measureText(raceText)
    val middot = "·"
    val dotW = dotPaint.measureText(middot)

    val gap = 14f
    // Total width = 26 (ball) + 10 + the three text widths + two dot widths + four 14-unit gaps;
    // half of it is subtracted from centerX to get startX.
    val totalW = ballSize + 10f + gw + gap + dotW + gap + dw + gap + dotW + gap + rw
    
    val startX = board.centerX() - totalW / 2f

    // Draw ball
    drawPoolBall(canvas, startX + ballSize / 2f, centerY, ballSize, game)
    val textX = startX + ballSize + 10f

    val fmMed = gamePaint.fontMetrics
    val textY = centerY - (fmMed.ascent + fmMed.descent) / 2f

    // Game Title
    canvas.drawText(gameText, textX, textY, gamePaint)
    var currentX = textX + gw + gap
    canvas.drawText(middot, currentX, textY, dotPaint)
    currentX += dotW + gap
    canvas.drawText(tableText, currentX, textY, detailPaint)
    currentX += dw + gap
    canvas.drawText(middot, currentX, textY, dotPaint)
    currentX += dotW + gap
    canvas.drawText(raceText, currentX, textY, racePaint)
  }

  /**
   * Draws two sides mirrored around the board's centre: score pods next to the midline, then
   * names, then flags toward the outer edges.
   */
  private fun drawPair(canvas: Canvas, board: RectF, rawSides: List<Side>, raceTo: Int, game: String = "") {
    val left = rawSides.getOrElse(0) { Side("Player 1") }
    val right = rawSides.getOrElse(1) { Side("Player 2") }
    val midX = board.centerX()
    val midY = board.centerY()
    
    // Any game name containing "15", or "rotation" in any case, switches to the rack-points pod
    // and hides the highlight lines.
    val isWashington = game.contains("15") || game.lowercase().contains("rotation")
    
    // Doubles sizing follows the left side's player count.
    val isDoubles = left.players.size > 1

    // Score pods sit either side of the vertical midline; player info floats
    // toward each edge.
    val podGap = 22f
    // With midX 960, the left pod spans 862 to 938 and the right pod 982 to 1058, leaving 44 units
    // between them for the VS pill.
    val podW = 76f
    val podH = 62f
    val leftPodR = midX - podGap
    val leftPodL = leftPodR - podW
    val rightPodL = midX + podGap
    val rightPodR = rightPodL + podW
    val podTop = midY - podH / 2f
    val podBot = podTop + podH

    // A side one rack away from the race ("on the hill") gets an amber pod border.
    val leftOnHill = left.score == raceTo - 1
    val rightOnHill = right.score == raceTo - 1
    val leftPodBorder = if (leftOnHill) Color.argb(230, 245, 158, 11) else Color.argb(48, 255, 255, 255)
    val rightPodBorder = if (rightOnHill) Color.argb(230, 245, 158, 11) else Color.argb(48, 255, 255, 255)

    val leftPod = RectF(leftPodL, podTop, leftPodR, podBot)
    canvas.drawRoundRect(leftPod, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(22, 28, 40) })
    canvas.drawRoundRect(leftPod, 8f, 8f, stroke(leftPodBorder, 1.2f))

    val rightPod = RectF(rightPodL, podTop, rightPodR, podBot)
    canvas.drawRoundRect(rightPod, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(22, 28, 40) })
    canvas.drawRoundRect(rightPod, 8f, 8f, stroke(rightPodBorder, 1.2f))

    // Big scores, centered in their pods
    val bigScore = paint(black, 50f, Color.WHITE).apply { textAlign = Paint.Align.CENTER }
    val fmBig = bigScore.fontMetrics
    val bigY = midY - (fmBig.ascent + fmBig.descent) / 2f
    canvas.drawText(left.score.toString(), (leftPodL + leftPodR) / 2f, bigY, bigScore)
    canvas.drawText(right.score.toString(), (rightPodL + rightPodR) / 2f, bigY, bigScore)

    // Center VS (in a small rounded pill)
    val vsRect = RectF(midX - 14f, midY - 11f, midX + 14f, midY + 11f)
    canvas.drawRoundRect(vsRect, 11f, 11f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(16, 255, 255, 255) })
    canvas.drawRoundRect(vsRect, 11f, 11f, stroke(Color.argb(48, 255, 255, 255), 1.2f))
    
    val vsP = paint(black, 10f, Color.rgb(148, 163, 184)).apply { textAlign = Paint.Align.CENTER }
    val fmVs = vsP.fontMetrics
    canvas.drawText("VS", midX, midY - (fmVs.ascent + fmVs.descent) / 2f, vsP)

    // The badge centre sits 52 outside the pod: on the left, 862 − 52 = 810, so the 82-wide badge
    // spans 769 to 851, 11 units clear of the pod.
    if (leftOnHill) drawHillBadge(canvas, leftPodL - 52f, midY, 82f, 30f)
    if (rightOnHill) drawHillBadge(canvas, rightPodR + 52f, midY, 82f, 30f)

    // Left side info: flag at the board edge, name fitted into the space between
    // the flag and the score pod (leaving room for the hill badge when shown).
    val leftInset = 26f
    val leftStartX = board.left + leftInset
    val flagW = 50f
    val flagH = 34f

    // Flags and names move slightly above center when a second line
    // (highlights or the rotation pod) follows.
    val leftHighlight = if (isWashington) "" else left.highlightLine()
    val leftIsBlank = leftHighlight.isBlank()
    val leftYOffset = if (!isWashington && leftIsBlank) 0f else 10f

    drawFlagIcon(canvas, left.flag, left.countryCode, leftStartX, midY - flagH / 2f - leftYOffset, flagW, flagH)
    val leftNameText = left.players.joinToString(" & ") { it.uppercase() }
    // Start from a fixed size and shrink until the name fits.
    val leftNameStartSize = when {
      isDoubles -> 34f
      leftIsBlank && !isWashington -> 44f
      else -> 38f
    }
    val leftNamePaint = paint(black, leftNameStartSize, ink)
    // The name starts at board.left + 26 + 50 + 16 = 120 and must end 18 before the pod, or 98
    // before it when the hill badge is shown: 862 − 18 − 120 = 724. It never goes below 80.
    val leftFitWidth = (leftPodL - (if (leftOnHill) 98f else 18f) - (leftStartX + flagW + 16f)).coerceAtLeast(80f)
    var leftNameSize = leftNameStartSize
    // Shrinks in 0.5 steps and stops at 14, so a very long name can still overflow fitWidth at the
    // minimum size.
    while (leftNameSize > 14f && leftNamePaint.measureText(leftNameText) > leftFitWidth) {
        leftNameSize -= 0.5f
        leftNamePaint.textSize = leftNameSize
    }

    canvas.drawText(leftNameText, leftStartX + flagW + 16f, midY - (leftNamePaint.fontMetrics.ascent + leftNamePaint.fontMetrics.descent) / 2f - leftYOffset, leftNamePaint)

    if (!leftIsBlank) {
        val highlightP1 = paint(medium, 14f, gold)
        // The highlight baseline is fixed at midY + 18 no matter how far the name shrank.
        canvas.drawText(leftHighlight, leftStartX + flagW + 16f, midY + 18f, highlightP1)
    }

    // Washington (15-ball / rotation) shows the rack-points pod instead of highlights.
    if (isWashington) {
      // The pod's width limit equals the name's fit width, so its balls shrink rather than run
      // into the score pod.
      drawRotationPod(canvas, left, leftStartX + flagW + 16f, midY + 14f, anchoredLeft = true, maxW = leftFitWidth)
    }

    // Right side info, mirrored: flag at the board edge, name right-aligned before it.
    val rightInset = 26f
    // The board's right edge 1892 minus 26 gives 1866, so the flag spans 1816 to 1866 and the
    // right-aligned name ends at 1800.
    val rightEndX = board.right - rightInset

    val flagStartX = rightEndX - flagW
    val rightHighlight = if (isWashington) "" else right.highlightLine()
    val rightIsBlank = rightHighlight.isBlank()
    val rightYOffset = if (!isWashington && rightIsBlank) 0f else 10f

    drawFlagIcon(canvas, right.flag, right.countryCode, flagStartX, midY - flagH / 2f - rightYOffset, flagW, flagH)
    val rightNameText = right.players.joinToString(" & ") { it.uppercase() }
    val rightNameStartSize = when {
      isDoubles -> 34f
      rightIsBlank && !isWashington -> 44f
      else -> 38f
    }
    val rightNamePaint = paint(black, rightNameStartSize, ink).apply {
      textAlign = Paint.Align.RIGHT
    }
    val rightNameRightAnchor = flagStartX - 16f
    // Mirrors the left: 1800 − (1058 + 18) = 724 units, at least 80.
    val rightFitWidth = (rightNameRightAnchor - (rightPodR + (if (rightOnHill) 98f else 18f))).coerceAtLeast(80f)
    var rightNameSize = rightNameStartSize
    // Same shrink rule as the left side.
    while (rightNameSize > 14f && rightNamePaint.measureText(rightNameText) > rightFitWidth) {
        rightNameSize -= 0.5f
        rightNamePaint.textSize = rightNameSize
    }

    canvas.drawText(rightNameText, flagStartX - 16f, midY - (rightNamePaint.fontMetrics.ascent + rightNamePaint.fontMetrics.descent) / 2f - rightYOffset, rightNamePaint)

    if (!rightIsBlank) {
        val highlightP2 = paint(medium, 14f, gold).apply {
          textAlign = Paint.Align.RIGHT
        }
        canvas.drawText(rightHighlight, flagStartX - 16f, midY + 18f, highlightP2)
    }

    if (isWashington) {
      // With anchoredLeft false, the pod is placed so its right end meets rightEndX, the flag's
      // outer edge.
      drawRotationPod(canvas, right, rightEndX, midY + 14f, anchoredLeft = false, maxW = rightFitWidth)
    }
  }

  /**
   * Splits the content into three equal sections, each about 621 wide on the 1864-unit board; each
   * section has its own score pod on the right and its flag and name on the left.
   */
  private fun drawTriple(canvas: Canvas, board: RectF, sides: List<Side>, raceTo: Int, game: String = "") {
    val sectionW = board.width() / 3f
    val midY = board.centerY()
    val isWashington = game.contains("15") || game.lowercase().contains("rotation")

    sides.forEachIndexed { index, side ->
      val startX = board.left + (index * sectionW)
      val endX = startX + sectionW
      
      // A vertical divider is drawn at the left edge of the second and third sections only.
      if (index > 0) {
        canvas.drawLine(startX, board.top + 4f, startX, board.bottom - 4f, stroke(Color.argb(60, 255, 255, 255), 1.2f))
      }
      
      val podW = 64f
      val podH = 58f
      val paddingR = 18f
      // Each pod is 64 wide and ends 18 before its section's right edge.
      val podR = endX - paddingR
      val podL = podR - podW
      val podT = midY - podH / 2f
      val podB = midY + podH / 2f
      
      val onHill = side.score == raceTo - 1
      val podStroke = if (onHill) Color.argb(230, 245, 158, 11) else Color.argb(48, 255, 255, 255)
      
      val pod = RectF(podL, podT, podR, podB)
      canvas.drawRoundRect(pod, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(22, 28, 40) })
      canvas.drawRoundRect(pod, 8f, 8f, stroke(podStroke, 1.2f))
      
      val bigS = paint(black, 44f, Color.WHITE)
      bigS.textAlign = Paint.Align.CENTER
      val fm = bigS.fontMetrics
      canvas.drawText(side.score.toString(), (podL + podR) / 2f, midY - (fm.ascent + fm.descent) / 2f, bigS)

      // The hill badge centre is 48 left of the pod; the name fit width below leaves 94 for it.
      if (onHill) drawHillBadge(canvas, podL - 48f, midY, 80f, 30f)

      val contentStart = startX + 18f
      val highlight = if (isWashington) "" else side.highlightLine()
      val isBlank = highlight.isBlank()
      // Same rule as the pair layout: the flag and name move up (9 here) whenever a highlight or
      // rotation pod follows.
      val yOffset = if (!isBlank || isWashington) 9f else 0f
      
      val flagW = 42f
      val flagH = 28f
      drawFlagIcon(canvas, side.flag, side.countryCode, contentStart, midY - flagH / 2f - yOffset, flagW, flagH)
      
      val nameText = side.players.joinToString(" & ") { it.uppercase() }
      // Singles start larger than doubles; each name then shrinks to fit
      // between its flag and the score pod.
      var nameSize = when {
        // Any multi-player side uses 24; players is never empty, so != 1 here means doubles.
        side.players.size != 1 -> 24f
        isBlank && !isWashington -> 34f
        else -> 28f
      }
      val namePaint = paint(black, nameSize, ink)
      val nameX = contentStart + flagW + 12f
      // The fit width never goes below 60, and the shrink loop stops at 13, so long names can
      // still overflow.
      val fitWidth = (podL - (if (onHill) 94f else 14f) - nameX).coerceAtLeast(60f)
      while (nameSize > 13f && namePaint.measureText(nameText) > fitWidth) {
        nameSize -= 0.5f
        namePaint.textSize = nameSize
      }
      val fmName = namePaint.fontMetrics
      canvas.drawText(nameText, nameX, midY - (fmName.ascent + fmName.descent) / 2f - yOffset, namePaint)

      if (!isBlank) {
        canvas.drawText(highlight, nameX, midY + 16f, paint(medium, 12f, gold))
      }

      // Washington: rack-points pod with smaller mini balls.
      if (isWashington) {
        // Unlike the pair layout, the pod here may use 30 units beyond the name's fit width.
        drawRotationPod(canvas, side, nameX, midY + 14f, anchoredLeft = true, maxW = fitWidth + 30f, ballRadius = 8.5f)
      }
    }
  }

  /**
   * A resolved two-letter code shows the cached flag image or, until that is downloaded, a text
   * badge of the code. Otherwise the raw flag string (such as an emoji) is drawn as text at 90% of
   * the slot height. If both are blank, nothing is drawn.
   */
  private fun drawFlagIcon(canvas: Canvas, flag: String, countryCode: String, x: Float, y: Float, w: Float, h: Float) {
    val cc = resolveCountryCode(flag, countryCode)
    val rect = RectF(x, y, x + w, y + h)
    if (cc.isNotBlank()) {
      // Returns null on the first request for a code and starts a background download, so the
      // badge shows until a later frame.
      val bmp = FlagCache.getFlag(cc)
      if (bmp != null && !bmp.isRecycled) {
        drawRoundedBitmap(canvas, bmp, rect, 6f)
      } else {
        drawCountryBadge(canvas, cc, rect, 6f, 20f)
      }
      return
    }
    val fallback = flag.trim()
    if (fallback.isNotBlank()) {
      val flagSize = h * 0.9f
      val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = flagSize
        typeface = Typeface.DEFAULT
        textAlign = Paint.Align.CENTER
      }
      val fm = p.fontMetrics
      val baseY = rect.centerY() - (fm.ascent + fm.descent) / 2f
      canvas.drawText(fallback, rect.centerX(), baseY, p)
    }
  }

  // Washington/rotation pod: a "RACK n PTS" label followed by a mini ball for
  // each pocketed ball. The balls shrink when the whole row would exceed maxW.
  private fun drawRotationPod(
      canvas: Canvas,
      side: Side,
      anchorX: Float,
      subY: Float,
      anchoredLeft: Boolean,
      maxW: Float = Float.MAX_VALUE,
      ballRadius: Float = 9.5f
  ) {
    var radius = ballRadius
    // The label shows rackScore; the mini balls after it are drawn from pocketedBalls.
    val text = "RACK ${side.rackScore} PTS"
    val p = paint(black, 12.5f, Color.rgb(224, 242, 254))
    val tw = p.measureText(text)
    // Sorting makes the balls appear in number order no matter how the list was recorded.
    val pocketed = side.pocketedBalls.sorted()
    var gap = 3.5f
    // Measure the full width (label + spaced mini balls) first so the pod can
    // be right-anchored and its balls shrunk to fit.
    val padH = 7f
    val ballsGap = 8f
    val labelW = padH + tw + padH
    // Example: 3 balls at radius 9.5 with a 3.5 gap give 8 + 57 + 7 = 72. An empty list adds no
    // width.
    var ballsW = if (pocketed.isEmpty()) 0f else (ballsGap + pocketed.size * radius * 2f + (pocketed.size - 1) * gap)
    val totalW = labelW + ballsW
    // Only the balls shrink, never the label. Example: maxW 200, tw 90 and 12 balls give avail 90
    // and 90 / 27.6 ≈ 3.3, clamped up to 5.5. The gap becomes 0.32r, at least 1.5, so the row can
    // still exceed maxW.
    if (totalW > maxW && pocketed.isNotEmpty()) {
      val avail = (maxW - tw - 20f).coerceAtLeast(0f)
      radius = (avail / (pocketed.size * 2.3f)).coerceIn(5.5f, radius)
      gap = (radius * 0.32f).coerceAtLeast(1.5f)
      ballsW = ballsGap + pocketed.size * radius * 2f + (pocketed.size - 1) * gap
    }
    val w = labelW + ballsW
    val left = if (anchoredLeft) anchorX else anchorX - w
    // The label box spans subY − 2 to subY + 20, and the balls are centred on its centre, subY +
    // 9.
    val r = RectF(left, subY - 2f, left + labelW, subY + 20f)
    canvas.drawRoundRect(r, 5f, 5f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(12, 74, 96) })
    canvas.drawRoundRect(r, 5f, 5f, stroke(Color.argb(200, 14, 165, 233), 1f))
    val fm = p.fontMetrics
    canvas.drawText(text, left + padH, r.centerY() - (fm.ascent + fm.descent) / 2f, p)

    if (pocketed.isNotEmpty()) {
      val ballsX0 = left + labelW + ballsGap
      val cy = r.centerY()
      pocketed.forEachIndexed { i, n ->
        val cx = ballsX0 + radius + i * (radius * 2f + gap)
        drawMiniBall(canvas, cx, cy, radius, n)
      }
    }
  }

  // Real pool-ball colour for a rotation number: 1/9 yellow, 2/10 blue, 3/11 red,
  // 4/12 purple, 5/13 orange, 6/14 green, 7/15 maroon, 8 black. Numbers 9–15 are
  // drawn as striped balls using this base colour.
  private fun rotationBallColor(n: Int): Int = when (n) {
    1, 9 -> Color.rgb(234, 179, 8)
    2, 10 -> Color.rgb(37, 99, 235)
    3, 11 -> Color.rgb(220, 38, 38)
    4, 12 -> Color.rgb(124, 58, 237)
    5, 13 -> Color.rgb(234, 88, 12)
    6, 14 -> Color.rgb(22, 163, 74)
    7, 15 -> Color.rgb(131, 24, 67)
    // Numbers outside 1–15, such as 0, fall through to neutral grey.
    8 -> Color.rgb(24, 24, 27)
    else -> Color.rgb(100, 100, 100)
  }

  /**
   * Numbers 9–15 get a white ball with a coloured band and number disc; all others get a solid
   * fill with a disc.
   */
  private fun drawMiniBall(canvas: Canvas, cx: Float, cy: Float, r: Float, n: Int) {
    val color = rotationBallColor(n)
    if (n in 9..15) {
      // Striped ball: white base, coloured band, big white number disc.
      val base = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = Color.rgb(245, 245, 245) }
      canvas.drawCircle(cx, cy, r, base)
      // The clip is set inside save/restore, so the band is trimmed to the circle and the clip
      // does not affect later drawing.
      canvas.save()
      val clip = Path().apply { addCircle(cx, cy, r, Path.Direction.CW) }
      canvas.clipPath(clip)
      // The band's half-height is 0.44r, so it covers 88% of the ball's height.
      val band = r * 0.44f
      val bandP = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
      canvas.drawRect(cx - r, cy - band, cx + r, cy + band, bandP)
      canvas.restore()
      val disc = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = Color.WHITE }
      canvas.drawCircle(cx, cy, r * 0.52f, disc)
      val np = paint(black, r * 0.65f, Color.rgb(20, 20, 20))
      np.textAlign = Paint.Align.CENTER
      canvas.drawText(n.toString(), cx, cy - (np.fontMetrics.ascent + np.fontMetrics.descent) / 2f, np)
    } else {
      val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
      canvas.drawCircle(cx, cy, r, fill)
      val disc = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = Color.WHITE }
      canvas.drawCircle(cx, cy, r * 0.52f, disc)
      // Solid balls use a larger number (0.76r) than striped ones (0.65r).
      val np = paint(black, r * 0.76f, Color.rgb(20, 20, 20))
      np.textAlign = Paint.Align.CENTER
      canvas.drawText(n.toString(), cx, cy - (np.fontMetrics.ascent + np.fontMetrics.descent) / 2f, np)
    }
  }

  /**
   * An explicit code wins if it is exactly two A–Z letters after trimming and uppercasing (" us "
   * gives "US"). Otherwise the flag string is read as two Unicode regional-indicator symbols,
   * U+1F1E6 to U+1F1FF, each mapped by offset to A–Z: offsets 5 and 17 give "FR". Anything else
   * returns "".
   */
  fun resolveCountryCode(flag: String, countryCode: String): String {
    val cc = countryCode.trim().uppercase()
    if (cc.length == 2 && cc.all { it in 'A'..'Z' }) return cc
    // Derive from emoji regional indicator surrogate pairs
    val trimmed = flag.trim()
    // Each regional indicator takes two UTF-16 chars, so the loop steps by Character.charCount to
    // collect whole code points.
    if (trimmed.length >= 2) {
      val codePoints = mutableListOf<Int>()
      var i = 0
      while (i < trimmed.length) {
        val cp = trimmed.codePointAt(i)
        codePoints.add(cp)
        i += Character.charCount(cp)
      }
      // Exactly two code points are required; a string with any extra code point returns "".
      if (codePoints.size == 2 &&
          codePoints[0] in 0x1F1E6..0x1F1FF &&
          codePoints[1] in 0x1F1E6..0x1F1FF) {
        return "${'A' + (codePoints[0] - 0x1F1E6)}${'A' + (codePoints[1] - 0x1F1E6)}"
      }
    }
    return ""
  }

  /**
   * The shader matrix scales the bitmap independently on each axis to fill rect, so the aspect
   * ratio is not kept; painting a rounded rect with it clips the image to the rounded corners.
   */
  private fun drawRoundedBitmap(canvas: Canvas, bmp: Bitmap, rect: RectF, radius: Float) {
    val shader = BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
    val matrix = Matrix()
    val scaleX = rect.width() / bmp.width
    val scaleY = rect.height() / bmp.height
    matrix.setScale(scaleX, scaleY)
    matrix.postTranslate(rect.left, rect.top)
    shader.setLocalMatrix(matrix)
    canvas.drawRoundRect(rect, radius, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply {
      isFilterBitmap = true
      this.shader = shader
    })
    canvas.drawRoundRect(rect, radius, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply {
      style = Paint.Style.STROKE
      strokeWidth = 1.2f
      color = Color.argb(60, 255, 255, 255)
    })
  }

  /**
   * With the fontSize of 20 that drawFlagIcon passes, the code text is 8.8 units, centred in the
   * rect.
   */
  private fun drawCountryBadge(canvas: Canvas, cc: String, rect: RectF, radius: Float, fontSize: Float) {
    val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      style = Paint.Style.FILL
      color = Color.argb(180, 30, 41, 59)
    }
    canvas.drawRoundRect(rect, radius, radius, bg)
    canvas.drawRoundRect(rect, radius, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply {
      style = Paint.Style.STROKE
      strokeWidth = 1.2f
      color = Color.argb(100, 251, 191, 36)
    })
    val tp = paint(medium, fontSize * 0.44f, gold).apply {
      textAlign = Paint.Align.CENTER
      letterSpacing = 0.04f
    }
    val fm = tp.fontMetrics
    val baseY = rect.centerY() - (fm.ascent + fm.descent) / 2f
    canvas.drawText(cc, rect.centerX(), baseY, tp)
  }

  /**
   * Compact doubles use 20, doubles 30, compact singles 30 and singles 36; doubles take priority
   * over compact only when compact is false.
   */
  private fun nameSize(side: Side, compact: Boolean): Float = when {
    compact && side.players.size > 1 -> 20f
    side.players.size > 1 -> 30f
    compact -> 30f
    else -> 36f
  }

  // Width the name takes once shrunk (letter spacing scaled along) to fit maxWidth.
  private fun nameWidth(side: Side, maxWidth: Float, compact: Boolean): Float {
    // Shrinks from nameSize in 0.5 steps down to 10, scaling letter spacing in proportion. A blank
    // name is measured as "PLAYER". The result is capped at maxWidth even when size 10 still does
    // not fit.
    val text = side.players.joinToString(" & ") { it.uppercase() }.ifBlank { "PLAYER" }
    val startSize = nameSize(side, compact)
    val p = paint(black, startSize, ink).apply { letterSpacing = 0.02f }
    var size = startSize
    while (size > 10f && p.measureText(text) > maxWidth) {
      size -= 0.5f
      p.textSize = size
      p.letterSpacing = size / startSize * 0.02f
    }
    return p.measureText(text).coerceAtMost(maxWidth)
  }

  /**
   * Flag bitmaps keyed by lowercase code. pending holds codes with a download in flight, and a
   * two-thread pool runs the downloads.
   */
  object FlagCache {
    private val cache = ConcurrentHashMap<String, Bitmap>()
    private val pending = ConcurrentHashMap.newKeySet<String>()
    private val executor: ExecutorService = Executors.newFixedThreadPool(2)

    /**
     * Returns a usable cached bitmap, or null when the code is missing, has the wrong length or is
     * still downloading.
     */
    fun getFlag(countryCode: String): Bitmap? {
      val code = countryCode.trim().lowercase()
      if (code.length != 2) return null
      cache[code]?.let { if (!it.isRecycled) return it }
      // Set.add is true only for the first caller, so each code has at most one download in
      // flight; the finally block removes it, so a failed code is retried on a later call.
      if (pending.add(code)) {
        executor.execute {
          try {
            // Requests an 80-pixel-wide PNG from a public flag image service, using the lowercase
            // code in the path.
            val url = URL("https://flagcdn.com/w80/$code.png")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 4000
            conn.readTimeout = 4000
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("User-Agent", "CueLive-Tablet")
            // Non-200 responses and undecodable bodies leave the code uncached, and the badge
            // keeps showing.
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
              conn.inputStream.use { stream ->
                BitmapFactory.decodeStream(stream)?.let { bmp ->
                  cache[code] = bmp
                  // After the bitmap is stored, requestOverlayRepaint is called, so the flag can
                  // appear without another score change.
                  CueLiveVideoPipelineModule.requestOverlayRepaint()
                }
              }
            }
          } catch (e: Exception) {
            // Errors such as timeouts or DNS failures are only logged; they never reach the draw
            // path.
            Log.w("ScoreOverlay", "Failed to load flag for $code: ${e.message}")
          } finally {
            pending.remove(code)
          }
        }
      }
      return null
    }

    /**
     * Cached bitmaps are forgotten, not recycled. A download that is already running still stores
     * its result once it finishes.
     */
    fun clear() {
      cache.clear()
      pending.clear()
    }
  }

  /**
   * The message splits on "  ·  " (a dot with two spaces on each side): "TIMEOUT 0:45  ·  INJURY"
   * gives headline "TIMEOUT 0:45" and detail "INJURY".
   */
  private fun drawCenterMessage(canvas: Canvas, masterW: Int, masterH: Int, message: String) {
    val parts = message.split("  ·  ")
    val headline = parts.getOrElse(0) { message }
    val detail = parts.getOrElse(1) { "" }
    val midX = masterW / 2f
    val labelY = masterH * 0.4f

    // Differentiate class of messages (timeout vs pause vs camera)
    val isPaused = headline.equals("PAUSED", true)
    // Any headline that is neither "PAUSED" nor a camera message counts as a timeout, including
    // arbitrary text.
    val isTimeout = !isPaused && !headline.equals("CAMERA RECONNECTING", true) && !headline.equals("CAMERA OFFLINE", true)
    val isCameraIssue = headline.equals("CAMERA RECONNECTING", true) || headline.equals("CAMERA OFFLINE", true)

    // Every message gets a centered rounded box with a colored border; the box
    // size depends on the kind of message.
    val boxW = when {
      isCameraIssue -> 500f
      isTimeout -> 440f
      else -> 420f
    }
    val boxH = when {
      isTimeout && detail.isNotBlank() -> 170f
      isPaused -> 130f
      isCameraIssue -> 160f
      else -> 130f
    }
    val boxRect = RectF(midX - boxW, labelY - boxH, midX + boxW, labelY + boxH)
    canvas.drawRoundRect(boxRect, 26f, 26f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.argb(245, 11, 15, 23)
      setShadowLayer(36f, 0f, 12f, Color.argb(160, 0, 0, 0))
    })
    val accentColor = when {
      isTimeout -> Color.argb(180, 245, 158, 11) // Gold/Amber
      isPaused -> Color.argb(180, 56, 189, 248)  // Cyan/Blue
      else -> Color.argb(180, 239, 68, 68)       // Red/Coral
    }
    canvas.drawRoundRect(
      boxRect,
      26f,
      26f,
      stroke(accentColor, 2.5f)
    )

    if (isTimeout) {
      if (detail.isNotBlank()) {
        // Timeout with a detail line ("TIMEOUT m:ss  ·  DETAIL"): label, detail, countdown
        val p = paint(black, 26f, gold)
        p.textAlign = Paint.Align.CENTER
        p.letterSpacing = 0.25f
        canvas.drawText("TIMEOUT", midX, labelY - 82f, p)

        // Detail line, shrunk when too wide for the box
        val reasonP = paint(black, 42f, Color.WHITE)
        reasonP.textAlign = Paint.Align.CENTER
        reasonP.letterSpacing = 0.04f
        // The detail line is shrunk once, to 34, when it is wider than the box minus 80; it is not
        // shrunk further.
        if (reasonP.measureText(detail) > boxRect.width() - 80f) {
            reasonP.textSize = 34f
        }
        canvas.drawText(detail, midX, labelY - 6f, reasonP)

        // Countdown
        val timeRaw = headline.replace("TIMEOUT", "").trim().ifBlank { "0:00" }
        val timeP = paint(black, 72f, gold)
        timeP.textAlign = Paint.Align.CENTER
        timeP.letterSpacing = 0.06f
        canvas.drawText(timeRaw, midX, labelY + 96f, timeP)
      } else {
        // Plain timeout: label and countdown only
        val labelP = paint(black, 26f, gold)
        labelP.textAlign = Paint.Align.CENTER
        labelP.letterSpacing = 0.25f
        canvas.drawText("TIMEOUT", midX, labelY - 35f, labelP)

        val timeRaw = headline.replace("TIMEOUT", "").trim().ifBlank { "0:00" }
        val timeP = paint(black, 74f, gold)
        timeP.textAlign = Paint.Align.CENTER
        timeP.letterSpacing = 0.06f
        canvas.drawText(timeRaw, midX, labelY + 50f, timeP)
      }
    } else {
      val labelText = if (isPaused) "MATCH" else "VIDEO SIGNAL"
      val labelCol = if (isPaused) Color.rgb(56, 189, 248) else coral
      val labelYOffset = if (isPaused) -34f else -60f

      val labelP = paint(black, 24f, labelCol)
      labelP.textAlign = Paint.Align.CENTER
      labelP.letterSpacing = 0.22f
      canvas.drawText(labelText, midX, labelY + labelYOffset, labelP)

      // Headline
      var headlineText = headline
      if (isPaused) {
        headlineText = "PAUSED"
      } else if (headline.equals("CAMERA OFFLINE", true)) {
        headlineText = "CAMERA OFFLINE"
      } else if (headline.equals("CAMERA RECONNECTING", true)) {
        headlineText = "RECONNECTING…"
      }

      val headSize = if (isPaused) 70f else if (isCameraIssue) 68f else 80f
      val headYOffset = if (isPaused) 46f else 18f
      val bigP = paint(black, headSize, Color.WHITE)
      bigP.textAlign = Paint.Align.CENTER
      canvas.drawText(headlineText, midX, labelY + headYOffset, bigP)

      // Subheadline detail
      val finalDetail = detail.ifBlank {
        when {
          isCameraIssue -> "SCORES ARE LIVE ON THIS TABLE"
          else -> ""
        }
      }
      if (finalDetail.isNotBlank()) {
        val detailP = paint(medium, 22f, Color.rgb(203, 213, 225))
        detailP.textAlign = Paint.Align.CENTER
        canvas.drawText(finalDetail, midX, labelY + 80f, detailP)
      }
    }
  }

  /**
   * A 920×300 card centred at (960, 432) with a gold border, a header, the winner's name and the
   * final score.
   */
  private fun drawWinnerCard(canvas: Canvas, masterW: Int, masterH: Int, winnerName: String, scoreText: String) {
    val midX = masterW / 2f
    val labelY = masterH * 0.4f

    val boxW = 460f
    val boxH = 150f
    val boxRect = RectF(midX - boxW, labelY - boxH, midX + boxW, labelY + boxH)
    
    canvas.drawRoundRect(boxRect, 26f, 26f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.argb(248, 11, 15, 23)
      setShadowLayer(40f, 0f, 14f, Color.argb(180, 0, 0, 0))
    })
    
    canvas.drawRoundRect(
      boxRect,
      26f,
      26f,
      stroke(Color.argb(230, 245, 158, 11), 3.0f)
    )

    val headerText = "★  MATCH WINNER  ★"
    val headerP = paint(black, 26f, gold)
    headerP.textAlign = Paint.Align.CENTER
    headerP.letterSpacing = 0.22f
    canvas.drawText(headerText, midX, labelY - 70f, headerP)

    val winName = winnerName.uppercase()
    val nameSize = 54f
    val nameP = paint(black, nameSize, Color.WHITE)
    nameP.textAlign = Paint.Align.CENTER
    nameP.letterSpacing = 0.04f
    
    // A name wider than 840 drops to 42 once; longer names can still overflow the card.
    if (nameP.measureText(winName) > boxRect.width() - 80f) {
        nameP.textSize = 42f
    }
    canvas.drawText(winName, midX, labelY - 2f, nameP)

    // The score text follows the same "  ·  " separator used by status messages.
    val detailText = if (scoreText.isNotBlank()) "FINAL SCORE  ·  $scoreText" else "FINAL SCORE"
    val detailP = paint(black, 30f, gold)
    detailP.textAlign = Paint.Align.CENTER
    detailP.letterSpacing = 0.14f
    canvas.drawText(detailText, midX, labelY + 80f, detailP)
  }

  private fun drawPoolBall(canvas: Canvas, cx: Float, cy: Float, size: Float, game: String) {
    val actualGame = game.trim()
    val ballNum = when {
      // Checks run in this order, so a name containing "15" or "rotation" wins over any 10, 8 or 9
      // match; a blank name is 9-ball as in the rail label, and anything unmatched shows the 8 ball.
      actualGame.isBlank() -> 9
      actualGame.contains("15") || actualGame.lowercase().contains("rotation") -> 15
      // Examples: "10-Ball" starts with "10" and gives 10; "8 Ball" gives 8; "9-Ball" fails the 10
      // and 8 checks and gives 9; "Straight Pool" gives 8.
      actualGame.startsWith("10") || actualGame.contains("10-") || actualGame.contains("10 ") -> 10
      actualGame.startsWith("8") || actualGame.contains("8-") || actualGame.contains("8 ") -> 8
      actualGame.startsWith("9") || actualGame.contains("9-") || actualGame.contains("9 ") -> 9
      else -> 8
    }

    val r = size / 2f
    // Balls 9–15 are drawn striped with their number; 8 is a solid numbered ball.
    val color = rotationBallColor(ballNum)
    if (ballNum in 9..15) {
      // Striped ball: white base, coloured band, white number disc.
      canvas.drawCircle(cx, cy, r, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = Color.rgb(245, 245, 245) })
      canvas.save()
      canvas.clipPath(Path().apply { addCircle(cx, cy, r, Path.Direction.CW) })
      // The rail ball uses a slightly wider band (half-height 0.525r) and a smaller disc (0.48r)
      // than drawMiniBall.
      val band = 1.05f * r / 2f
      canvas.drawRect(cx - r, cy - band, cx + r, cy + band, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
      canvas.restore()
      canvas.drawCircle(cx, cy, r * 0.48f, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = Color.WHITE })
      // Two-digit numbers use a smaller font so they fit inside the 0.48r disc.
      val t = if (ballNum >= 10) r * 0.62f else r * 0.7f
      val tp = paint(black, t, Color.rgb(20, 20, 20)).apply { textAlign = Paint.Align.CENTER }
      val fm = tp.fontMetrics
      canvas.drawText(ballNum.toString(), cx, cy - (fm.ascent + fm.descent) / 2f, tp)
    } else {
      canvas.drawCircle(cx, cy, r, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
      canvas.drawCircle(cx, cy, r * 0.48f, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = Color.WHITE })
      val t = r * 0.7f
      val tp = paint(black, t, Color.rgb(20, 20, 20)).apply { textAlign = Paint.Align.CENTER }
      val fm = tp.fontMetrics
      canvas.drawText(ballNum.toString(), cx, cy - (fm.ascent + fm.descent) / 2f, tp)
    }
  }

  /**
   * Returns the cached rounded bitmap only when the source is the identical object (===) and the
   * size matches; otherwise it rebuilds it and replaces all three cache fields.
   */
  private fun roundedMark(source: Bitmap, size: Int, radius: Float): Bitmap {
    val current = roundedLogo
    if (current != null && !current.isRecycled && roundedLogoSrc === source && roundedLogoSize == size) return current
    return round(source, size, radius).also {
      roundedLogo = it
      roundedLogoSrc = source
      roundedLogoSize = size
    }
  }

  /**
   * Draws a rounded-rect mask and then the source with SRC_IN, so source pixels are kept only
   * inside the mask. A non-square source is centre-cropped: 300×200 gives side 200 and Rect(50, 0,
   * 250, 200).
   */
  private fun round(source: Bitmap, size: Int, radius: Float): Bitmap {
    val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(out)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    val rect = RectF(0f, 0f, size.toFloat(), size.toFloat())
    canvas.drawRoundRect(rect, radius, radius, paint)
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    // Center-crop non-square sources to a square.
    val sourceRect =
        if (source.width == source.height) {
          null
        } else {
          val side = minOf(source.width, source.height)
          val cropLeft = (source.width - side) / 2
          val cropTop = (source.height - side) / 2
          Rect(
              cropLeft,
              cropTop,
              cropLeft + side,
              cropTop + side
          )
        }
    canvas.drawBitmap(source, sourceRect, rect, paint)
    return out
  }

  /**
   * A fresh Paint on every call, so callers can change textAlign or size without affecting other
   * text.
   */
  private fun paint(typeface: Typeface, size: Float, color: Int): Paint =
      Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG or Paint.LINEAR_TEXT_FLAG).apply {
        this.typeface = typeface
        textSize = size
        this.color = color
        isSubpixelText = true
        isFilterBitmap = true
        isDither = true
      }

  /**
   * A new stroke-style Paint for outlines; fill paints are built inline.
   */
  private fun stroke(color: Int, width: Float): Paint =
      Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.STROKE
        strokeWidth = width
      }

  /**
   * A blank game becomes "9-BALL", matching drawPoolBall, which also treats blank as 9.
   */
  private fun gameLabel(game: String): String {
    val value = game.trim()
    return if (value.isBlank()) "9-BALL" else value.uppercase()
  }
}
