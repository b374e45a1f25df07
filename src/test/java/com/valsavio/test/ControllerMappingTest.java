/*
 * Checks how ControllerMapping turns axis ranges, a vendor id and raw values into a standard pad.
 * This covers which axes become the right stick and the triggers, how trigger axes, held trigger
 * keys and the hat reach axes and buttons, and how key codes are mapped. Mappings are built
 * straight from range lists, with no device.
 */
package com.valsavio.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ControllerMappingTest {
  /**
   * Each row gives an axis code and three range values. Stick rows span -1 to 1, trigger rows 0 to
   * 1.
   */
  private static ControllerMapping mapping(int vendor, float[]... ranges) {
    List<ControllerMapping.Range> list = new ArrayList<>();
    for (float[] r : ranges) list.add(new ControllerMapping.Range((int) r[0], r[1], r[2], r[3]));
    return new ControllerMapping(list, vendor);
  }

  private static float[] stick(int axis) { return new float[] {axis, -1, 1, .01f}; }
  private static float[] trigger(int axis) { return new float[] {axis, 0, 1, 0}; }

  @Test public void rightStickFollowsVendorAndTriggerRanges() {
    float[][] both = {stick(MotionEvent.AXIS_X), stick(MotionEvent.AXIS_Y), stick(MotionEvent.AXIS_Z),
      stick(MotionEvent.AXIS_RZ), stick(MotionEvent.AXIS_RX), stick(MotionEvent.AXIS_RY)};
    // With vendor 0x054c, Z and RZ form the right stick and RX is taken as the left trigger.
    ControllerMapping generic = mapping(0x054c, both);
    assertEquals(MotionEvent.AXIS_Z, generic.rightX);
    assertEquals(MotionEvent.AXIS_RZ, generic.rightY);
    assertEquals(MotionEvent.AXIS_RX, generic.leftTrigger);

    // With vendor 0x045e the same axes swap roles: RX and RY form the right stick, and Z and RZ
    // the left and right triggers.
    ControllerMapping xbox = mapping(0x045e, both);
    assertEquals(MotionEvent.AXIS_RX, xbox.rightX);
    assertEquals(MotionEvent.AXIS_RY, xbox.rightY);
    assertEquals(MotionEvent.AXIS_Z, xbox.leftTrigger);
    assertEquals(MotionEvent.AXIS_RZ, xbox.rightTrigger);

    // An LTRIGGER axis takes the left trigger, so even under 0x045e Z is left to serve as the
    // right stick's X.
    ControllerMapping xboxWithTriggers = mapping(0x045e, stick(MotionEvent.AXIS_Z), stick(MotionEvent.AXIS_RZ),
      stick(MotionEvent.AXIS_RX), stick(MotionEvent.AXIS_RY), trigger(MotionEvent.AXIS_LTRIGGER));
    assertEquals(MotionEvent.AXIS_Z, xboxWithTriggers.rightX);
    assertEquals(MotionEvent.AXIS_LTRIGGER, xboxWithTriggers.leftTrigger);

    // Z and RZ ranging 0..1 are triggers, not a stick.
    ControllerMapping zTriggers = mapping(0, trigger(MotionEvent.AXIS_Z), trigger(MotionEvent.AXIS_RZ),
      stick(MotionEvent.AXIS_RX), stick(MotionEvent.AXIS_RY));
    assertEquals(MotionEvent.AXIS_RX, zTriggers.rightX);
    assertEquals(MotionEvent.AXIS_Z, zTriggers.leftTrigger);
    assertEquals(MotionEvent.AXIS_RZ, zTriggers.rightTrigger);
  }

  @Test public void triggersComeFromAxesOrHeldKeys() {
    ControllerMapping pad = mapping(0, trigger(MotionEvent.AXIS_LTRIGGER), trigger(MotionEvent.AXIS_RTRIGGER));
    // Indexes 4 and 5 are the left and right triggers, and read -1 before any input. LTRIGGER .75
    // gives .5, as 0..1 scaled to -1..1 would (.75 x 2 - 1), while .01 still reads -1.
    assertEquals(-1f, pad.axes()[4], 0f);
    pad.value(MotionEvent.AXIS_LTRIGGER, .75f);
    pad.value(MotionEvent.AXIS_RTRIGGER, .01f);
    assertEquals(.5f, pad.axes()[4], 1e-6f);
    assertEquals(-1f, pad.axes()[5], 0f);
    // A held R2 key drives axis 5 to 1 instead of adding a button, and its release returns the
    // axis to -1.
    pad.keyEvent(KeyEvent.KEYCODE_BUTTON_R2, true);
    assertEquals(1f, pad.axes()[5], 0f);
    assertTrue(pad.buttons().isEmpty());
    pad.keyEvent(KeyEvent.KEYCODE_BUTTON_R2, false);
    assertEquals(-1f, pad.axes()[5], 0f);
  }

  @Test public void hatBecomesDpadAndSticksHaveADeadZone() {
    ControllerMapping pad = mapping(0, stick(MotionEvent.AXIS_X), stick(MotionEvent.AXIS_Y),
      stick(MotionEvent.AXIS_HAT_X), stick(MotionEvent.AXIS_HAT_Y));
    // Hat X -1 and hat Y 1 become the d-pad left and down buttons.
    pad.value(MotionEvent.AXIS_HAT_X, -1f);
    pad.value(MotionEvent.AXIS_HAT_Y, 1f);
    assertEquals(java.util.Set.of(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN), pad.buttons());
    // X .03 falls inside the dead zone and reads 0, while Y -.5 passes unchanged. A NaN value also
    // reads 0.
    pad.value(MotionEvent.AXIS_X, .03f);
    pad.value(MotionEvent.AXIS_Y, -.5f);
    assertEquals(0f, pad.axes()[0], 0f);
    assertEquals(-.5f, pad.axes()[1], 0f);
    pad.value(MotionEvent.AXIS_X, Float.NaN);
    assertEquals(0f, pad.axes()[0], 0f);
  }

  @Test public void sonyGenericButtonsMapByPosition() {
    ControllerMapping sony = mapping(0x054c), other = mapping(0);
    int[] expected = {KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B,
      KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1,
      KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_BUTTON_R2, KeyEvent.KEYCODE_BUTTON_SELECT,
      KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_BUTTON_THUMBL, KeyEvent.KEYCODE_BUTTON_THUMBR};
    // Codes 188 to 199 are KEYCODE_BUTTON_1 to 12. Under vendor 0x054c they map by position to X,
    // A, B, Y, L1, R1, L2, R2, Select, Start, ThumbL and ThumbR, and under vendor 0 they give -1.
    for (int code = 188; code <= 199; code++) {
      assertEquals(expected[code - 188], sony.key(code));
      assertEquals(-1, other.key(code));
    }
    // Back and Menu map to Select and Start even for vendor 0, and a key such as A gives -1.
    assertEquals(KeyEvent.KEYCODE_BUTTON_SELECT, other.key(KeyEvent.KEYCODE_BACK));
    assertEquals(KeyEvent.KEYCODE_BUTTON_START, other.key(KeyEvent.KEYCODE_MENU));
    assertEquals(-1, other.key(KeyEvent.KEYCODE_A));
  }
}
