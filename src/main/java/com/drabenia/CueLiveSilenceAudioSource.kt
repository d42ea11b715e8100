package com.drabenia

import com.pedro.encoder.input.sources.audio.AudioSource

/**
 * Audio source that delivers silent 16-bit PCM at the sample rate and channel count it was created
 * with, paced in real time, so every live stream carries an audio track without the microphone.
 */
class CueLiveSilenceAudioSource : AudioSource() {
  private var sampleRate = 44_100
  private var channels = 2
  @Volatile
  private var worker: Thread? = null

  override fun create(sampleRate: Int, isStereo: Boolean): Boolean {
    this.sampleRate = sampleRate
    channels = if (isStereo) 2 else 1
    // A rate of 0 is refused here; start divides by it.
    return sampleRate > 0
  }

  override fun start(onFrame: (pcm: ByteArray, timeUs: Long) -> Unit) {
    if (worker != null) return
    val samplesPerFrame = 1024
    // At 44,100 Hz a frame lasts 1024 × 10⁹ / 44,100 ≈ 23,219,954 ns and holds 1024 × 2 × 2 = 4096
    // bytes in stereo.
    val frameNs = samplesPerFrame * 1_000_000_000L / sampleRate
    val bytes = samplesPerFrame * channels * 2
    val thread = Thread {
      val startNs = System.nanoTime()
      var sent = 0L
      while (worker === Thread.currentThread()) {
        // Timestamps come from the frame count rather than the clock, so they never drift; a late
        // frame is sent at once to catch up.
        onFrame(ByteArray(bytes), sent * frameNs / 1_000)
        sent++
        val waitNs = startNs + sent * frameNs - System.nanoTime()
        if (waitNs > 0) {
          try { Thread.sleep(waitNs / 1_000_000, (waitNs % 1_000_000).toInt()) } catch (_: InterruptedException) { break }
        }
      }
    }
    thread.name = "cuelive-silence"
    thread.isDaemon = true
    // Set before the thread starts, since the loop runs only while it is the current worker.
    worker = thread
    thread.start()
  }

  override fun stop() {
    val running = worker ?: return
    // Cleared first, so the loop ends even if the interrupt lands outside sleep.
    worker = null
    running.interrupt()
  }

  override fun isRunning() = worker != null

  override fun release() = stop()
}
