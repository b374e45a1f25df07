package com.company.game;

import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part of the game surface: as on a device, before the GL thread has a surface the
 * holder gives an invalid Surface and an empty frame, where Robolectric's own gives null.
 */
@Implements(GLSurfaceView.class)
public class GameSurfaceShadow extends ShadowGLSurfaceView {
  /** The buffer size last asked for, or 0 x 0 while it follows the layout. */
  public int fixedWidth, fixedHeight;

  private final SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
    private final Surface surface = new Surface();
    @Override public Surface getSurface() { return surface; }
    @Override public Rect getSurfaceFrame() { return new Rect(); }
    @Override public void setFixedSize(int width, int height) { fixedWidth = width; fixedHeight = height; }
    @Override public void setSizeFromLayout() { fixedWidth = fixedHeight = 0; }
  };

  @Implementation @Override protected SurfaceHolder getHolder() { return holder; }
}
