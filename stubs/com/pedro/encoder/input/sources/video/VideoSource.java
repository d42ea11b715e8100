// Plain stand-in for RootEncoder's video source: the encoder inits a source with its size, then
// starts it on the texture that it would encode from.
package com.pedro.encoder.input.sources.video;

import android.graphics.SurfaceTexture;
import com.pedro.encoder.input.sources.OrientationConfig;

public abstract class VideoSource {
  private int width;
  private int height;
  private SurfaceTexture surfaceTexture;

  public boolean init(int width, int height, int fps, int rotation) {
    this.width = width;
    this.height = height;
    return create(width, height, fps, rotation);
  }

  protected abstract boolean create(int width, int height, int fps, int rotation);

  public abstract void start(SurfaceTexture surfaceTexture);

  public abstract void stop();

  public abstract void release();

  public abstract boolean isRunning();

  public OrientationConfig getOrientationConfig() {
    return new OrientationConfig(null);
  }

  public int getWidth() { return width; }

  public int getHeight() { return height; }

  public SurfaceTexture getSurfaceTexture() { return surfaceTexture; }

  public void setSurfaceTexture(SurfaceTexture surfaceTexture) { this.surfaceTexture = surfaceTexture; }
}
