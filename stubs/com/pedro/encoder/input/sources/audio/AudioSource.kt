// Plain stand-in for RootEncoder's audio source: while running it hands PCM frames to the encoder.
package com.pedro.encoder.input.sources.audio

abstract class AudioSource {
  abstract fun create(sampleRate: Int, isStereo: Boolean): Boolean
  /** Starts delivering frames: 16-bit PCM bytes and their presentation time in microseconds. */
  abstract fun start(onFrame: (pcm: ByteArray, timeUs: Long) -> Unit)
  abstract fun stop()
  abstract fun isRunning(): Boolean
  abstract fun release()
}
