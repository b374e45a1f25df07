/*
 * Checks which input sources Gamepad lets through to the runtime, and that the virtual pad is
 * registered only once. Results are read from the runtime log. Fake devices come from
 * GameRun.device, so each event's device id points at a known source.
 */
package com.valsavio.test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.company.game.Gamepad;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GamepadTest {
  @Test public void keysPassOnlyFromGamepadJoystickOrDpadDevices() {
    Gamepad.Initialise();
    ShadowLog.clear();
    int[] sources = {InputDevice.SOURCE_KEYBOARD, InputDevice.SOURCE_GAMEPAD, InputDevice.SOURCE_CLASS_JOYSTICK,
      InputDevice.SOURCE_DPAD, InputDevice.SOURCE_TOUCHSCREEN};
    // Devices 20 to 24 get one source each. Only gamepad, joystick class and d-pad (21 to 23)
    // pass; keyboard 20 and touchscreen 24 are dropped. The key-up from 21 passes as onGPKeyUp.
    for (int id = 0; id < sources.length; id++) {
      GameRun.device(20 + id, "Device " + id, 0, sources[id]);
      Gamepad.handleKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 20 + id, 0));
    }
    Gamepad.handleKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 21, 0));
    assertEquals(List.of("onGPKeyDown 21 96", "onGPKeyDown 22 96", "onGPKeyDown 23 96", "onGPKeyUp 21 96"), GameRun.runtime());
  }

  @Test public void motionPassesOnlyForAWholeGamepadJoystickOrDpadSource() {
    Gamepad.Initialise();
    ShadowLog.clear();
    InputDevice stick = GameRun.device(30, "Stick", 0, InputDevice.SOURCE_JOYSTICK, MotionEvent.AXIS_X);
    // Two events with axis X at .5 from device 30 produce a single onGPNativeAxis line.
    for (int source : new int[] {InputDevice.SOURCE_JOYSTICK, InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_GAMEPAD}) {
      MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, .5f, 0, 1, 1, 0, 1, 1, 30, 0);
      event.setSource(source);
      shadowOf(event).setDevice(stick);
      Gamepad.handleMotionEvent(event);
    }
    assertEquals(List.of("onGPNativeAxis 30 0 0.5"), GameRun.runtime());
  }

  @Test public void enumerateDevicesRegistersTheVirtualPadOnce() {
    // Resets the bridge first so that a registration from an earlier test doesn't count.
    ControllerBridge.destroy();
    ShadowLog.clear();
    Gamepad.EnumerateDevices();
    Gamepad.EnumerateDevices();
    assertEquals(1, GameRun.runtime().stream().filter(line -> line.startsWith("onGPDeviceAdded " + ControllerBridge.VIRTUAL_ID)).count());
  }
}
