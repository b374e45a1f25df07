/*
 * Tracks which d-pad keys are held in a bit mask and reports them to the runner as a virtual hat,
 * with x and y each -1, 0 or 1.
 */
package com.valsavio.test;

import android.view.KeyEvent;

import com.yoyogames.runner.RunnerJNILib;

public final class NativeHat {
  private static int mask;
  public static boolean button(int keyCode, boolean pressed) {
    if (keyCode < KeyEvent.KEYCODE_DPAD_UP || keyCode > KeyEvent.KEYCODE_DPAD_RIGHT) return false;
    int bit = 1 << (keyCode - KeyEvent.KEYCODE_DPAD_UP);
    mask = pressed ? mask | bit : mask & ~bit;
    send();
    return true;
  }
  public static void reset() { mask = 0; send(); }
  private static void send() {
    // Bits 0 to 3 are up, down, left and right, so opposite keys held together cancel to 0.
    RunnerJNILib.onGPNativeHat(ControllerBridge.VIRTUAL_ID, 0,
      ((mask >> 3) & 1) - ((mask >> 2) & 1),
      ((mask >> 1) & 1) - (mask & 1));
  }
}
