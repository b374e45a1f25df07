/*
 * Opens RunnerActivity under Robolectric as the game screen, after clearing static state left by
 * earlier runs. It reads the runtime's calls back from the log under the RunnerJNILib tag. Helpers
 * send touches through the window to the overlay, find and click views by their text, register
 * fake input devices and run the main looper. Most of them call idle(0) so that posted work has
 * run before a test checks.
 */
package com.valsavio.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.company.game.DemoRenderer;
import com.company.game.Gamepad;
import com.company.game.RunnerActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The game screen as "Jugar" opens it, with the runtime ready, and what reached the runtime. */
final class GameRun {
  final ActivityController<RunnerActivity> controller;
  final RunnerActivity activity;
  final TouchOverlay overlay;
  final List<String> startup;

  GameRun() {
    // Static state of the app's classes outlives a test: start each run from a fresh one.
    TouchOverlay.destroy();
    ReflectionHelpers.setStaticField(ModernHud.class, "menuMode", false);
    ReflectionHelpers.setStaticField(Gamepad.class, "ms_GamepadHandler", null);
    DemoRenderer.m_state = "Process";
    controller = Robolectric.buildActivity(RunnerActivity.class).setup();
    activity = controller.get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The overlay is expected as the content's second child, above the surface.
    overlay = (TouchOverlay) content.getChildAt(1);
    // Startup calls are kept in startup, then the log is cleared so that runtime() shows only what
    // a test causes.
    startup = runtime();
    ShadowLog.clear();
  }

  /** Runtime calls since the last clear, one "Name arg arg" line each. */
  static List<String> runtime() {
    List<String> lines = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RunnerJNILib")) lines.add(item.msg);
    return lines;
  }

  /**
   * Gives the value of the last onGPNativeAxis call for the virtual pad and this index, or NaN if
   * there was none. A line ending "4 0.5" gives .5 for index 4.
   */
  static float axis(int index) {
    float value = Float.NaN;
    for (String line : runtime())
      if (line.startsWith("onGPNativeAxis " + ControllerBridge.VIRTUAL_ID + " " + index + " "))
        value = Float.parseFloat(line.substring(line.lastIndexOf(' ') + 1));
    return value;
  }

  /** Sends a touch at overlay coordinates through the window, as the system does. */
  void touch(int action, float x, float y) {
    int[] at = new int[2];
    // The window callback takes window coordinates, so the overlay's position in the window is
    // added.
    overlay.getLocationInWindow(at);
    long now = SystemClock.uptimeMillis();
    MotionEvent event = MotionEvent.obtain(now, now, action, x + at[0], y + at[1], 0);
    event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
    activity.getWindow().getCallback().dispatchTouchEvent(event);
    // Runs whatever the touch posted on the main looper before the next event or check.
    idle(0);
  }

  void tap(float x, float y) {
    touch(MotionEvent.ACTION_DOWN, x, y);
    touch(MotionEvent.ACTION_UP, x, y);
  }

  /** Centre of control i as the overlay lays it out. */
  float[] centre(int i) {
    // Uses the stored layout through activeLayout at the overlay's current size, so the centre
    // matches the bounds the overlay is laid out with.
    android.graphics.RectF r = ModernHud.activeLayout(ControlLayout.load(activity))
      .bounds(i, overlay.getWidth(), overlay.getHeight());
    return new float[] {r.centerX(), r.centerY()};
  }

  static void idle(long millis) {
    // Runs main-looper tasks due within millis; with 0, only those already due.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  static InputDevice device(int id, String name, int vendor, int sources, int... axes) {
    // Builds an external device with the given sources and one joystick range of -1 to 1, flat
    // .01, per axis. The device is added to the InputManager so lookups by id find it.
    InputDeviceBuilder builder = InputDeviceBuilder.newBuilder().setId(id).setName(name)
      .setVendorId(vendor).setSources(sources).setExternal(true);
    for (int axis : axes) builder.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1f, 1f, .01f, 0f, 0f);
    InputDevice device = builder.build();
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class))
      .addInputDevice(device);
    return device;
  }

  /** The first shown view, in tree order, whose text or description is exactly this. */
  static View find(View view, String text) {
    // A view that isn't shown is skipped along with everything under it.
    if (!view.isShown()) return null;
    if (text.equals(String.valueOf(view.getContentDescription()))
        || view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = find(((ViewGroup) view).getChildAt(i), text);
        if (found != null) return found;
      }
    return null;
  }

  static void click(Activity activity, String text) {
    View view = find(activity.getWindow().getDecorView(), text);
    // Fails the test, naming the text, when no shown view carries it.
    if (view == null) throw new AssertionError("Not shown: " + text);
    view.performClick();
    idle(0);
  }
}
