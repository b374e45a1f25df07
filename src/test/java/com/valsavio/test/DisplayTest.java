/*
 * Starts the game on a 2400 x 1080 dp landscape screen with given display settings. It checks the
 * buffer size the GL surface is fixed to, read through GameSurfaceShadow, and the monitor line
 * shown when the device runs hot.
 */
package com.valsavio.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.PowerManager;
import android.view.ViewGroup;

import com.company.game.GameSurfaceShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w2400dp-h1080dp-land-mdpi", shadows = GameSurfaceShadow.class)
public class DisplayTest {
  private GameRun game;

  /** Starts the game with these settings and gives the buffer size its surface was asked for. */
  private String buffer(String mode, int height, boolean thermal) {
    // Committed before GameRun opens the activity, so its start reads these settings. idle(0) lets
    // work posted on the main looper run before the size is read.
    RuntimeEnvironment.getApplication().getSharedPreferences("zero_modern_hud", Context.MODE_PRIVATE).edit()
      .putString("screen_mode", mode).putInt("render_height", height).putBoolean("thermal_adaptive", thermal)
      .putBoolean("performance_monitor", true).commit();
    game = new GameRun();
    GameRun.idle(0);
    GameSurfaceShadow surface = Shadow.extract(((ViewGroup) game.activity.findViewById(android.R.id.content)).getChildAt(0));
    return surface.fixedWidth + "x" + surface.fixedHeight;
  }

  @Test public void screenModesSizeTheGameSurface() {
    // At render height 540, stretch gives 960 x 540, while native and original keep the screen's
    // 2400:1080 shape: 540 x 2400 / 1080 = 1200.
    assertEquals("960x540", buffer("stretch", 540, false));
    assertEquals("1200x540", buffer("native", 540, false));
    assertEquals("1200x540", buffer("original", 540, false));
  }

  @Test public void heatCapsTheRenderHeightAndShowsOnTheMonitorLine() {
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(PowerManager.class))
      .setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
    // With severe thermal status and adaptive on, render height 0 yields 1600 x 720, the 2400:1080
    // shape at 720 rows, and the monitor line reads Alto.
    assertEquals("1600x720", buffer("native", 0, true));
    assertNotNull(GameRun.find(game.activity.getWindow().getDecorView(), "0×0  |  60 Hz  |  Alto  |  API sin verificar"));
  }
}
