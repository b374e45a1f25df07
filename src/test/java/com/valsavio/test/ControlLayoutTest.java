/*
 * Checks ControlLayout in three ways: loading a stored JSON layout, keeping a control on screen,
 * and laying out the d-pad arms around control 12. Stored layouts are written straight into the
 * preferences that load reads.
 */
package com.valsavio.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ControlLayoutTest {
  private static ControlLayout stored(String json) {
    Context context = RuntimeEnvironment.getApplication();
    // commit, not apply, so the text is in place before load reads it.
    context.getSharedPreferences("touch_pad_hud_v2", Context.MODE_PRIVATE).edit().putString("layout", json).commit();
    return ControlLayout.load(context);
  }

  @Test public void loadClampsAndKeepsDefaultsOnUnreadableText() {
    // Each out-of-range value is clamped: dead zone 5 to .30, x 2 to 1, y -1 to 0, size 9 to 1.8
    // and opacity 0 to .1. Visible is kept, and controls not named keep their defaults.
    ControlLayout layout = stored("{\"deadZone\": 5, \"ls\": {\"x\": 2, \"y\": -1, \"size\": 9, \"opacity\": 0, \"visible\": false}}");
    assertEquals(.30f, layout.deadZone, 0f);
    ControlLayout.Placement stick = layout.items[0];
    assertEquals(1f, stick.x, 0f);
    assertEquals(0f, stick.y, 0f);
    assertEquals(1.8f, stick.size, 0f);
    assertEquals(.1f, stick.opacity, 0f);
    assertFalse(stick.visible);
    assertEquals(ControlLayout.DEFINITIONS[1].x, layout.items[1].x, 0f);

    // Cut-off JSON falls back to defaults entirely, so the dead zone is .08 rather than the .2
    // written before the cut.
    layout = stored("{\"deadZone\": .2, \"ls\": {\"x\": .5");
    assertEquals(.08f, layout.deadZone, 0f);
    assertEquals(ControlLayout.DEFINITIONS[0].x, layout.items[0].x, 0f);
  }

  @Test public void boundsKeepAControlOnScreen() {
    ControlLayout layout = new ControlLayout();
    layout.items[0].x = 1f;
    layout.items[0].y = 1f;
    layout.items[0].size = 1.8f;
    // At x = y = 1 the control sits against the right and bottom edges of a 1536 x 716 screen,
    // with a width of 244 x 1.8 ≈ 439.2.
    RectF r = layout.bounds(0, 1536, 716);
    assertEquals(1536f, r.right, 0f);
    assertEquals(716f, r.bottom, 0f);
    assertEquals(244 * 1.8f, r.width(), .01f);
  }

  @Test public void dpadCrossIsLaidOutAroundControl12AndSharesItsLook() {
    ControlLayout layout = new ControlLayout();
    layout.items[12].size = 1.5f;
    layout.items[12].opacity = .3f;
    layout.items[12].visible = false;
    ControlLayout active = ModernHud.activeLayout(layout);
    for (int i = 13; i <= 15; i++) {
      assertEquals(1.5f, active.items[i].size, 0f);
      assertEquals(.3f, active.items[i].opacity, 0f);
      assertFalse(active.items[i].visible);
    }
    // Each step is one arm's width, 52 x 1.5 = 78. Down sits two steps below arm 12, left one step
    // to its left, and right one step to its right and one below.
    RectF up = layout.bounds(12, 1536, 716), down = layout.bounds(13, 1536, 716);
    RectF left = layout.bounds(14, 1536, 716), right = layout.bounds(15, 1536, 716);
    float step = up.width();
    assertEquals(52 * 1.5f, step, .01f);
    assertEquals(up.centerX(), down.centerX(), .01f);
    assertEquals(up.centerY() + 2 * step, down.centerY(), .01f);
    assertEquals(up.centerX() - step, left.centerX(), .01f);
    assertEquals(up.centerX() + step, right.centerX(), .01f);
    assertEquals(up.centerY() + step, right.centerY(), .01f);
    assertTrue(left.width() == step && right.height() == step);
  }
}
