/*
 * Sends key and motion events from devices built with Robolectric through the game activity's
 * window callback. It then checks what reaches the runtime, which GameRun.runtime() reads back as
 * one string per call. The tests cover hiding the touch HUD while a gamepad is in use, taps on a
 * controller touchpad, keyboard and mouse forwarding, and the preferences that turn these off. The
 * mdpi qualifier makes one dp one pixel, so the coordinates used here are pixels.
 */
package com.valsavio.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.company.game.GameSurfaceShadow;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1536dp-h716dp-land-mdpi", shadows = GameSurfaceShadow.class)
public class PhysicalInputTest {
  /**
   * Padded with spaces so that expected call strings read as call name, virtual pad id, then the
   * values.
   */
  private static final String PAD = " " + ControllerBridge.VIRTUAL_ID + " ";

  /**
   * Takes only Boolean or Integer values, and any other type fails the cast. commit stores the
   * value before the next event is sent.
   */
  private static void prefs(GameRun game, String key, Object value) {
    android.content.SharedPreferences.Editor editor =
      game.activity.getSharedPreferences("zero_modern_hud", Context.MODE_PRIVATE).edit();
    if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
    else editor.putInt(key, (Integer) value);
    editor.commit();
  }

  private static void key(GameRun game, InputDevice device, int action, int code, int repeat, int source) {
    // Down time and event time are 0, with no meta state, scan code or flags. The shadow attaches
    // the device so the activity can look up which device sent the event.
    KeyEvent event = new KeyEvent(0, 0, action, code, repeat, 0, device.getId(), 0, 0, source);
    shadowOf(event).setDevice(device);
    game.activity.getWindow().getCallback().dispatchKeyEvent(event);
  }

  private static void motion(GameRun game, InputDevice device, int action, float x, float y, int source, long time, boolean touch) {
    // The touch flag picks the path: mouse presses go in as touch events in window coordinates,
    // while relative mouse moves and touchpad input go in as generic motion.
    MotionEvent event = MotionEvent.obtain(0, time, action, x, y, 0);
    event.setSource(source);
    shadowOf(event).setDevice(device);
    if (touch) game.activity.getWindow().getCallback().dispatchTouchEvent(event);
    else game.activity.getWindow().getCallback().dispatchGenericMotionEvent(event);
  }

  @Test public void padUseHidesTheTouchHudAndATouchBringsItBack() {
    GameRun game = new GameRun();
    InputDevice pad = GameRun.device(7, "Pad", 0x045e, InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
    key(game, pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, InputDevice.SOURCE_GAMEPAD);
    key(game, pad, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 0, InputDevice.SOURCE_GAMEPAD);
    // A single press and release of A on the pad is enough to hide the touch controls.
    assertTrue(ModernHud.hideTouch(game.overlay));

    ShadowLog.clear();
    float[] b = game.centre(9);
    // A touch on control 9 brings the controls back and still reaches the runtime, as button B on
    // the virtual pad.
    game.touch(MotionEvent.ACTION_DOWN, b[0], b[1]);
    assertFalse(ModernHud.hideTouch(game.overlay));
    assertTrue(GameRun.runtime().contains("onGPKeyDown" + PAD + KeyEvent.KEYCODE_BUTTON_B));
    game.touch(MotionEvent.ACTION_UP, b[0], b[1]);

    prefs(game, "show_with_gamepad", true);
    // With show_with_gamepad set, the same press leaves the controls visible.
    key(game, pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, InputDevice.SOURCE_GAMEPAD);
    assertFalse(ModernHud.hideTouch(game.overlay));
  }

  @Test public void sonyTouchpadTapsSendSelectOrDpadRight() {
    GameRun game = new GameRun();
    // The touchpad ranges run from 0 to 1920 across and 0 to 1080 down, so a tap at x 400 and a
    // tap at x 1500 land far apart on the same row.
    InputDevice sony = InputDeviceBuilder.newBuilder().setId(9).setName("Wireless Controller").setVendorId(0x054c)
      .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_TOUCHPAD)
      .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_TOUCHPAD, 0, 1920, 0, 0, 0)
      .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_TOUCHPAD, 0, 1080, 0, 0, 0).build();
    long now = SystemClock.uptimeMillis();
    motion(game, sony, MotionEvent.ACTION_DOWN, 400, 500, InputDevice.SOURCE_TOUCHPAD, now, false);
    motion(game, sony, MotionEvent.ACTION_UP, 400, 500, InputDevice.SOURCE_TOUCHPAD, now + 100, false);
    // Idles 150 ms before checking, so any tap handling that waits on a delay has run.
    GameRun.idle(150);
    assertEquals(List.of("onGPKeyDown" + PAD + KeyEvent.KEYCODE_BACK, "onGPKeyUp" + PAD + KeyEvent.KEYCODE_BACK), GameRun.runtime());

    ShadowLog.clear();
    motion(game, sony, MotionEvent.ACTION_DOWN, 1500, 500, InputDevice.SOURCE_TOUCHPAD, now, false);
    motion(game, sony, MotionEvent.ACTION_UP, 1500, 500, InputDevice.SOURCE_TOUCHPAD, now + 100, false);
    GameRun.idle(150);
    assertEquals(List.of("onGPNativeHat" + PAD + "0 1 0", "onGPNativeHat" + PAD + "0 0 0"), GameRun.runtime());

    ShadowLog.clear();
    // A drag from 400 to 900, and then a press held for 700 ms, send nothing: neither counts as a
    // tap.
    motion(game, sony, MotionEvent.ACTION_DOWN, 400, 500, InputDevice.SOURCE_TOUCHPAD, now, false);
    motion(game, sony, MotionEvent.ACTION_MOVE, 900, 500, InputDevice.SOURCE_TOUCHPAD, now + 50, false);
    motion(game, sony, MotionEvent.ACTION_UP, 900, 500, InputDevice.SOURCE_TOUCHPAD, now + 100, false);
    motion(game, sony, MotionEvent.ACTION_DOWN, 400, 500, InputDevice.SOURCE_TOUCHPAD, now, false);
    motion(game, sony, MotionEvent.ACTION_UP, 400, 500, InputDevice.SOURCE_TOUCHPAD, now + 700, false);
    GameRun.idle(150);
    assertEquals(List.of(), GameRun.runtime());
  }

  @Test public void keyboardKeysReachTheRuntimeOncePerPress() {
    GameRun game = new GameRun();
    InputDevice keyboard = InputDeviceBuilder.newBuilder().setId(11).setName("Keyboard")
      .setSources(InputDevice.SOURCE_KEYBOARD).setKeyboardType(InputDevice.KEYBOARD_TYPE_ALPHABETIC).build();
    key(game, keyboard, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_J, 0, InputDevice.SOURCE_KEYBOARD);
    // Of the five events, only two J lines reach the runtime. Their first fields, 0 and 1, match
    // KeyEvent's down and up actions, so the auto-repeat, BUTTON_A and VOLUME_UP send nothing.
    key(game, keyboard, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_J, 1, InputDevice.SOURCE_KEYBOARD);
    key(game, keyboard, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_J, 0, InputDevice.SOURCE_KEYBOARD);
    key(game, keyboard, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, InputDevice.SOURCE_KEYBOARD);
    key(game, keyboard, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0, InputDevice.SOURCE_KEYBOARD);
    assertEquals(List.of("KeyEvent 0 " + KeyEvent.KEYCODE_J + " 106 257 0", "KeyEvent 1 " + KeyEvent.KEYCODE_J + " 106 257 0"),
      GameRun.runtime());

    ShadowLog.clear();
    prefs(game, "desktop_input", false);
    key(game, keyboard, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_M, 0, InputDevice.SOURCE_KEYBOARD);
    assertEquals(List.of(), GameRun.runtime());
  }

  @Test public void mouseMovesAndClicksInGameSurfaceCoordinates() {
    GameRun game = new GameRun();
    InputDevice mouse = InputDeviceBuilder.newBuilder().setId(12).setName("Mouse")
      .setSources(InputDevice.SOURCE_MOUSE).build();
    int[] at = new int[2];
    game.overlay.getLocationInWindow(at);
    // Adding the overlay's window offset makes the runtime see 300, 200, so mouse positions reach
    // it relative to the overlay.
    motion(game, mouse, MotionEvent.ACTION_DOWN, 300 + at[0], 200 + at[1], InputDevice.SOURCE_MOUSE, 0, true);
    motion(game, mouse, MotionEvent.ACTION_UP, 300 + at[0], 200 + at[1], InputDevice.SOURCE_MOUSE, 0, true);
    assertEquals(List.of("MouseMoveEvent 300.0 200.0", "MouseButtonEvent 0 true", "MouseMoveEvent 300.0 200.0",
      "MouseButtonEvent 0 false"), GameRun.runtime());

    ShadowLog.clear();
    // At sensitivity 200, a relative move of 10, -5 moves the pointer by 20, -10 from where the
    // click left it, taking it from 300, 200 to 320, 190.
    prefs(game, "mouse_sensitivity", 200);
    motion(game, mouse, MotionEvent.ACTION_MOVE, 10, -5, InputDevice.SOURCE_MOUSE_RELATIVE, 0, false);
    assertEquals(List.of("MouseMoveEvent 320.0 190.0"), GameRun.runtime());

    ShadowLog.clear();
    prefs(game, "desktop_input", false);
    // Setting desktop_input to false turns off mouse input as well as keys.
    motion(game, mouse, MotionEvent.ACTION_MOVE, 10, -5, InputDevice.SOURCE_MOUSE_RELATIVE, 0, false);
    assertEquals(List.of(), GameRun.runtime());
  }
}
