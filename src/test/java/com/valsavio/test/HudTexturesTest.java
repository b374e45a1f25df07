/*
 * Paints one pad control at a time into a recording canvas and checks the size, opacity and
 * position of the textures drawn, with the press-animations preference written and
 * ModernHud.prepare run before painting.
 */
package com.valsavio.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HudTexturesTest {
  /** Records the textures and circles drawn on it. */
  private static final class Recorder extends Canvas {
    final List<RectF> bitmaps = new ArrayList<>();
    final List<Integer> alphas = new ArrayList<>();
    int circles;
    /**
     * Only this drawBitmap overload is recorded, so a texture drawn through another overload goes
     * to the plain Canvas and is absent from bitmaps. The target rect is copied so that a RectF
     * the painter reuses cannot change what was recorded. The paint must not be null.
     */
    @Override public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
      bitmaps.add(new RectF(dst)); alphas.add(paint.getAlpha());
    }
    @Override public void drawCircle(float cx, float cy, float radius, Paint paint) { circles++; }
  }

  /**
   * Paints definition number control into a 200 by 200 box, so each width checked below is a
   * fraction of 200: 186 is 93 percent of it and 84 is 42 percent.
   */
  private static Recorder draw(int control, boolean active, float stickX) {
    Recorder canvas = new Recorder();
    new PadPainter().control(canvas, ControlLayout.DEFINITIONS[control], new RectF(0, 0, 200, 200),
      .5f, active, stickX, 0, false);
    return canvas;
  }

  private static void pressAnimations(boolean on) {
    Context context = RuntimeEnvironment.getApplication();
    // commit writes synchronously, so ModernHud.prepare, called next, runs only after the new
    // value is stored.
    context.getSharedPreferences("zero_modern_hud", Context.MODE_PRIVATE).edit()
      .putBoolean("press_animations", on).commit();
    ModernHud.prepare(context);
  }

  @Test public void heldStickIsSmallerAndMoreOpaqueOnlyWithPressAnimations() {
    pressAnimations(true);
    Recorder idle = draw(0, false, 0), held = draw(0, true, 0);
    assertEquals(0, idle.circles);
    assertEquals(200f, idle.bitmaps.get(0).width(), 0f);
    assertEquals(186f, held.bitmaps.get(0).width(), .01f);
    assertEquals(127, (int) idle.alphas.get(0));
    assertEquals(150, (int) held.alphas.get(0));

    pressAnimations(false);
    held = draw(0, true, 0);
    assertEquals(200f, held.bitmaps.get(0).width(), 0f);
    assertEquals(127, (int) held.alphas.get(0));
  }

  @Test public void knobMovesAsFarAsTheVectorKnob() {
    pressAnimations(true);
    RectF knob = draw(1, false, 1f).bitmaps.get(1);
    // With stickX 1, the knob centre sits 60 pixels to the right of the box centre at 100.
    assertEquals(160f, knob.centerX(), .01f);
    assertEquals(84f, knob.width(), .01f);
  }

  @Test public void buttonsKeepTheirVectorLook() {
    Recorder button = draw(8, true, 0);
    assertTrue(button.bitmaps.isEmpty());
    assertTrue(button.circles > 0);
  }
}
