/*
 * Opens the game screen through GameRun and checks what its input makes the runtime receive. Touch
 * controls arrive as the virtual pad, and taps on the game area arrive as mouse moves and clicks.
 * It also covers the menu badge and gear dialog, physical devices, and the release of held
 * controls on pause. Touches go to the points that centre() returns for numbered controls.
 */
package com.valsavio.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.company.game.DemoRenderer;
import com.company.game.GameSurfaceShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1536dp-h716dp-land-mdpi", shadows = GameSurfaceShadow.class)
public class RunnerActivityTest {
  private static final String PAD = " " + ControllerBridge.VIRTUAL_ID + " ";

  @Test public void touchControlsReachTheRuntimeAsTheVirtualPad() {
    GameRun game = new GameRun();
    // The virtual pad must have been announced at startup; the failure message prints the startup
    // lines.
    assertTrue(game.startup.toString(), game.startup.stream().anyMatch(line -> line.startsWith("onGPDeviceAdded" + PAD)));
    float[] a = game.centre(8);
    game.touch(MotionEvent.ACTION_DOWN, a[0], a[1]);
    assertTrue(GameRun.runtime().contains("onGPKeyDown" + PAD + KeyEvent.KEYCODE_BUTTON_A));
    game.touch(MotionEvent.ACTION_UP, a[0], a[1]);
    assertTrue(GameRun.runtime().contains("onGPKeyUp" + PAD + KeyEvent.KEYCODE_BUTTON_A));

    // Half of full deflection to the right: PadState rescales .5 past the .08 dead zone.
    float[] stick = game.centre(0);
    // Full deflection is taken as 36 percent of the stick's layout width in the overlay, so the
    // move below is a raw .5 and the expected axis works out to about .4565.
    float reach = ControlLayout.load(game.activity).bounds(0, game.overlay.getWidth(), game.overlay.getHeight()).width() * .36f;
    game.touch(MotionEvent.ACTION_DOWN, stick[0], stick[1]);
    game.touch(MotionEvent.ACTION_MOVE, stick[0] + reach * .5f, stick[1]);
    assertEquals((.5f - .08f) / .92f, GameRun.axis(0), 1e-4f);
    game.touch(MotionEvent.ACTION_UP, stick[0] + reach * .5f, stick[1]);
    // Lifting the finger resets the axis to exactly 0, wherever the finger was.
    assertEquals(0f, GameRun.axis(0), 0f);

    float[] trigger = game.centre(2);
    game.touch(MotionEvent.ACTION_DOWN, trigger[0], trigger[1]);
    assertEquals(1f, GameRun.axis(4), 0f);
    game.touch(MotionEvent.ACTION_UP, trigger[0], trigger[1]);
    // Once released, the trigger axis rests at -1, not 0.
    assertEquals(-1f, GameRun.axis(4), 0f);

    float[] up = game.centre(12);
    game.touch(MotionEvent.ACTION_DOWN, up[0], up[1]);
    // Control 12 sends a hat report with -1 in its last field, and no DPAD_UP key.
    assertTrue(GameRun.runtime().contains("onGPNativeHat" + PAD + "0 0 -1"));
    assertFalse(GameRun.runtime().contains("onGPKeyDown" + PAD + KeyEvent.KEYCODE_DPAD_UP));
  }

  @Test public void touchesBeforeTheRuntimeIsReadySendNothing() {
    GameRun game = new GameRun();
    // With DemoRenderer.m_state set to Startup, neither a control touch nor a tap on the game area
    // sends anything.
    DemoRenderer.m_state = "Startup";
    float[] a = game.centre(8);
    game.tap(a[0], a[1]);
    game.tap(700, 300);
    assertTrue(GameRun.runtime().toString(), GameRun.runtime().isEmpty());
  }

  @Test public void tapsOnTheGameAreaMoveThePointerAndClick() {
    GameRun game = new GameRun();
    game.tap(700, 300);
    assertEquals("[MouseMoveEvent 700.0 300.0, MouseButtonEvent 0 true, MouseMoveEvent 700.0 300.0, MouseButtonEvent 0 false]",
      GameRun.runtime().toString());

    // A tap at the top centre, 29 pixels down, opens the gear dialog; its item 1 turns later taps
    // into button 1 presses.
    game.tap(game.overlay.getWidth() / 2f, 29);
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    ShadowLog.clear();
    game.tap(700, 300);
    assertTrue(GameRun.runtime().contains("MouseButtonEvent 1 true"));
    assertFalse(GameRun.runtime().contains("MouseButtonEvent 0 true"));
  }

  @Test public void menuBadgeMakesAQuickTapAClickAndAHoldARightClick() {
    GameRun game = new GameRun();
    // The menu badge sits 91 pixels left of the gear spot. After tapping it, a press sends button
    // 0 only when lifted, and a press held for 500 ms sends button 1.
    game.tap(game.overlay.getWidth() / 2f - 91, 29);
    game.touch(MotionEvent.ACTION_DOWN, 700, 300);
    assertFalse(GameRun.runtime().contains("MouseButtonEvent 0 true"));
    game.touch(MotionEvent.ACTION_UP, 700, 300);
    assertTrue(GameRun.runtime().toString(), GameRun.runtime().contains("MouseButtonEvent 0 true"));

    game.touch(MotionEvent.ACTION_DOWN, 700, 300);
    GameRun.idle(500);
    game.touch(MotionEvent.ACTION_UP, 700, 300);
    assertTrue(GameRun.runtime().contains("MouseButtonEvent 1 true"));
  }

  @Test public void gearDialogCustomisesSharesAndGoesBack() {
    GameRun game = new GameRun();
    game.tap(game.overlay.getWidth() / 2f, 29);
    // In the gear dialog, item 0 starts the controls editor, item 2 a share chooser, and item 3
    // finishes the activity.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    assertEquals(ControlsActivity.class.getName(), shadowOf(game.activity).getNextStartedActivity().getComponent().getClassName());
    game.tap(game.overlay.getWidth() / 2f, 29);
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
    assertEquals(Intent.ACTION_CHOOSER, shadowOf(game.activity).getNextStartedActivity().getAction());
    game.tap(game.overlay.getWidth() / 2f, 29);
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
    assertTrue(game.activity.isFinishing());
  }

  @Test public void gamepadKeyReachesTheRuntimeUnderTheVirtualPad() {
    GameRun game = new GameRun();
    InputDevice pad = GameRun.device(7, "Pad", 0x045e, InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
    KeyEvent down = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, 0, 0, 7, 0, 0, InputDevice.SOURCE_GAMEPAD);
    shadowOf(down).setDevice(pad);
    game.activity.getWindow().getCallback().dispatchKeyEvent(down);
    // The physical pad with id 7 is reported under the virtual pad id, not its own.
    assertEquals("[onGPKeyDown" + PAD + KeyEvent.KEYCODE_BUTTON_B + "]", GameRun.runtime().toString());
  }

  @Test public void inputTheBridgeLeavesGoesToTheRuntimeGamepadHandler() {
    GameRun game = new GameRun();
    InputDevice remote = GameRun.device(8, "Remote", 0, InputDevice.SOURCE_DPAD, MotionEvent.AXIS_HAT_X);
    KeyEvent down = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0, 0, 8, 0, 0, InputDevice.SOURCE_DPAD);
    shadowOf(down).setDevice(remote);
    game.activity.getWindow().getCallback().dispatchKeyEvent(down);
    // This long obtain form sets device id 8, so this event, like the key, is reported under the
    // remote's own id.
    MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 1, 1, 0, 1, 1, 8, 0);
    move.setSource(InputDevice.SOURCE_DPAD);
    shadowOf(move).setDevice(remote);
    game.activity.getWindow().getCallback().dispatchGenericMotionEvent(move);
    assertEquals("[onGPKeyDown 8 " + KeyEvent.KEYCODE_DPAD_LEFT + ", onGPNativeAxis 8 " + MotionEvent.AXIS_HAT_X + " 0.0]",
      GameRun.runtime().toString());
  }

  @Test public void pauseReleasesHeldControlsAndDestroyUnhooksTheWindow() {
    GameRun game = new GameRun();
    float[] a = game.centre(8);
    game.touch(MotionEvent.ACTION_DOWN, a[0], a[1]);
    game.controller.pause();
    assertTrue(GameRun.runtime().contains("onGPKeyUp" + PAD + KeyEvent.KEYCODE_BUTTON_A));
    game.controller.stop().destroy();
    // After stop and destroy, the activity is its window's callback again, so the runner's input
    // hook is gone.
    assertSame(game.activity, game.activity.getWindow().getCallback());
  }
}
