/*
 * Merges touch controls and physical controllers into one virtual gamepad, which is reported to
 * the native runner under VIRTUAL_ID. Touch input arrives through button and axis. Hardware events
 * go through dispatchKey and dispatchMotion, which build a cached ControllerMapping per device and
 * push that device's full button set and six axis values into the shared ControllerState. The Sink
 * given to ControllerState forwards output to RunnerJNILib once ensureVirtualPad has registered
 * the pad. A listener drops a device's cache on add, change or removal.
 */
package com.valsavio.test;

import android.app.Activity;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.yoyogames.runner.RunnerJNILib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final public class ControllerBridge
  implements InputManager.InputDeviceListener
{
  /**
   * Source id passed to ControllerState for touch input, alongside the hardware device ids.
   */
  final private static int TOUCH = -1;
  final public static int VIRTUAL_ID = 0x5a530001;
  private static ControllerBridge instance;
  /**
   * volatile because the Sink and the touch entry points read it without taking the lock that
   * ensureVirtualPad holds.
   */
  private static volatile boolean registered;
  /**
   * Holds one ControllerMapping per device id. profile builds each entry; pause, device callbacks
   * and ACTION_CANCEL drop them.
   */
  private static final Map < Integer, ControllerMapping > physical =
    new HashMap<>();
  /**
   * Entries are "deviceId:keyCode", so each unmapped key is logged once per device until destroy.
   */
  private static final Set < String > logged = new HashSet<>();
  private static final ControllerState state =
    new ControllerState(
      new PadState.Sink()
      {
        @Override
        public void button(int id, boolean down)
        {
          // Output is dropped until the pad is registered. NativeHat sees each button first, and a
          // true return consumes it.
          if (!registered)
            return;
          if (NativeHat.button(id, down))
            return;
          if (
            id == KeyEvent.KEYCODE_DPAD_DOWN
          )
            Log.i(
              "ZSController",
              down
                ? "Dpad DOWN -> native key 20 press"
                : "Dpad DOWN -> native key 20 release"
            );
          // SELECT reaches the runner as KEYCODE_BACK; every other id passes through unchanged.
          if (
            id == ControllerMapping.SELECT
          )
            id =
              KeyEvent.KEYCODE_BACK;
          if (down)
            RunnerJNILib
              .onGPKeyDown(
                VIRTUAL_ID,
                id
              );
          else
            RunnerJNILib
              .onGPKeyUp(
                VIRTUAL_ID,
                id
              );
        }

        @Override
        public void axis(int id, float value)
        {
          if (registered)
            RunnerJNILib
              .onGPNativeAxis(
                VIRTUAL_ID,
                id,
                value
              );
        }
      }
    );
  private final InputManager manager;

  private ControllerBridge(Activity activity)
  {
    manager =
      (InputManager) activity
        .getSystemService(
          Context.INPUT_SERVICE
        );
    manager
      .registerInputDeviceListener(
        this,
        new Handler(
          Looper.getMainLooper()
        )
      );
  }

  /**
   * Unregisters any earlier listener first, so only one instance stays registered; its callbacks
   * run on the main looper.
   */
  public static void install(Activity activity)
  {
    if (instance != null)
      instance
        .manager
          .unregisterInputDeviceListener(
            instance
          );
    instance =
      new ControllerBridge(
        activity
      );
  }

  synchronized public static void ensureVirtualPad()
  {
    // Idempotent. registered is set only after the device is added and all six axes are primed. A
    // LinkageError, such as UnsatisfiedLinkError, leaves it false, so the next input retries.
    if (registered)
      return;
    try
    {
      RunnerJNILib
        .onGPDeviceAdded(
          VIRTUAL_ID,
          "ZERO Sievert Controller",
          "zero-sievert-controller-v2",
          0,
          0,
          6,
          1,
          (1 << 11) - 1
        );
      // Primes axes 0-3 to a centred 0 and axes 4-5 to -1, the released value that
      // ControllerMapping.trigger reports.
      for (
        int i = 0;
        i < 6;
        i++
      )
        RunnerJNILib
          .onGPNativeAxis(
            VIRTUAL_ID,
            i,
            i < 4
              ? 0f
              : -1f
          );
      registered = true;
      NativeHat.reset();
      Log.i(
        "ZSController",
        "Canonical player controller ready: axes LX LY RX RY LT RT; one slot for touch and hardware"
      );
    }
    catch (LinkageError e)
    {
      Log.e(
        "ZSController",
        "Native gamepad bridge unavailable",
        e
      );
    }
  }

  public static void button(int key, boolean down)
  {
    // Touch input is ignored until NativeInput reports ready; after that, the first use registers
    // the pad.
    if (!NativeInput.ready())
      return;
    ensureVirtualPad();
    if (registered)
      state.button(
        TOUCH,
        key,
        down
      );
  }

  public static void axis(int id, float value)
  {
    if (!NativeInput.ready())
      return;
    ensureVirtualPad();
    if (registered)
      state.axis(TOUCH, id, value);
  }

  /**
   * A device matches only if it has all bits of SOURCE_JOYSTICK or SOURCE_GAMEPAD; a null device
   * returns false.
   */
  public static boolean controller(
    InputDevice device
  )
  {
    return device != null
      && (
        (
          device.getSources()
            & InputDevice.SOURCE_JOYSTICK
        )
        == InputDevice.SOURCE_JOYSTICK

        || (
          device.getSources()
            & InputDevice.SOURCE_GAMEPAD
        )
        == InputDevice.SOURCE_GAMEPAD
      );
  }

  public static String connectedNames()
  {
    StringBuilder out = new StringBuilder();
    for (
      int id : InputDevice
        .getDeviceIds()
    )
    {
      InputDevice device =
        InputDevice.getDevice(
          id
        );
      if (controller(device))
      {
        if (out.length() > 0)
          out.append(", ");
        out
          .append(
            device.getName()
          );
      }
    }
    return out.length() == 0
      ? "Sin mando f\u00edsico conectado"
      : out.toString();
  }

  /**
   * Synchronized so that each device id gets only one mapping. Only joystick-class motion ranges
   * are kept, and the mapping is logged once when built.
   */
  synchronized private static ControllerMapping profile(
    InputDevice device
  )
  {
    ControllerMapping existing =
      physical.get(
        device.getId()
      );
    if (existing != null)
      return existing;
    List < ControllerMapping.Range > ranges =
      new ArrayList<>();
    StringBuilder summary =
      new StringBuilder();
    for (
      InputDevice.MotionRange range :
        device.getMotionRanges()
    )
    {
      if (
        (
          range.getSource()
            & InputDevice.SOURCE_CLASS_JOYSTICK
        ) != 0
      )
      {
        ranges
          .add(
            new ControllerMapping.Range(
              range
                .getAxis(),
              range
                .getMin(),
              range
                .getMax(),
              range
                .getFlat()
            )
          );
        summary
          .append(" ")
            .append(
              range.getAxis()
            )
              .append("[")
                .append(
                  range.getMin()
                )
                  .append(",")
                    .append(
                      range.getMax()
                    )
                      .append("]");
      }
    }
    ControllerMapping mapping =
      new ControllerMapping(
        ranges,
        device.getVendorId()
      );
    physical
      .put(
        device.getId(),
        mapping
      );
    Log.i(
      "ZSController",
      device.getName()
        + " vendor="
        + device.getVendorId()
        + " product="
        + device.getProductId()
        + " "
        + mapping.description()
        + " ranges:"
        + summary
    );
    return mapping;
  }

  /**
   * Returns true when the event is consumed. Unmapped keys return false and go on to the system.
   * Mapped keys are swallowed while native input is not ready or the pad is unregistered, and
   * ACTION_MULTIPLE returns false.
   */
  public static boolean dispatchKey(
    KeyEvent event
  )
  {
    if (ModernHud.desktopKey(event))
      return true;
    InputDevice device =
      event.getDevice();
    if (!controller(device))
      return false;
    ControllerMapping mapping =
      profile(device);
    int key =
      mapping.key(
        event.getKeyCode()
      );
    if (key < 0)
    {
      String signature =
        device.getId()
          + ":"
            + event.getKeyCode();
      if (
        logged.add(signature)
      )
        Log.i(
          "ZSController",
          "Unmapped hardware key "
            + event.getKeyCode()
            + " scan="
            + event.getScanCode()
        );
      return false;
    }
    if (!NativeInput.ready())
      return true;
    ensureVirtualPad();
    if (!registered)
      return true;
    if (
      event.getAction()
        != KeyEvent.ACTION_DOWN
        && event.getAction()
          != KeyEvent.ACTION_UP
    )
      return false;
    // The mapping holds raw codes and is updated before the snapshot, so state receives every
    // button this device holds, not just the one that changed. Key repeats re-add the same code
    // with no effect.
    mapping.keyEvent(
      event.getKeyCode(),
      event.getAction()
        == KeyEvent.ACTION_DOWN
    );
    state.update(
      device.getId(),
      mapping.buttons(),
      mapping.axes()
    );
    return true;
  }

  public static boolean dispatchMotion(
    MotionEvent event
  )
  {
    if (ModernHud.desktopMouse(event))
      return true;
    if (ModernHud.sonyTouch(event))
      return true;
    InputDevice device =
      event.getDevice();
    // Both the device and the event source must be joystick-class, so touchpad and other events
    // from a controller fall through to the next handler.
    if (
      !controller(device)
        || (
          event.getSource()
            & InputDevice.SOURCE_CLASS_JOYSTICK
        ) == 0
    )
      return false;
    if (!NativeInput.ready())
      return true;
    ensureVirtualPad();
    if (!registered)
      return true;
    // ACTION_CANCEL forgets the device entirely, including its cached mapping.
    if (
      event.getActionMasked()
        == MotionEvent.ACTION_CANCEL
    )
    {
      remove(
        device.getId()
      );
      return true;
    }
    if (
      event.getActionMasked()
        != MotionEvent.ACTION_MOVE
    )
      return false;
    ControllerMapping mapping =
      profile(device);
    // Reads every joystick-class axis the device reports, not only the axes the mapping uses, then
    // pushes the full snapshot.
    for (
      InputDevice.MotionRange range :
        device.getMotionRanges()
    )
    {
      if (
        (
          range.getSource()
            & InputDevice.SOURCE_CLASS_JOYSTICK
        ) != 0
      )
        mapping
          .value(
            range.getAxis(),
            event.getAxisValue(
              range.getAxis()
            )
          );
    }
    state.update(
      device.getId(),
      mapping.buttons(),
      mapping.axes()
    );
    return true;
  }

  /**
   * registered stays true, so the virtual pad remains added; mappings are rebuilt on the next
   * event.
   */
  synchronized public static void pause()
  {
    state.reset();
    physical.clear();
  }

  /**
   * Unlike pause, this clears registered, so the next input adds the device to the runner again.
   * It also resets the unmapped-key log.
   */
  public static void destroy()
  {
    pause();
    if (instance != null)
    {
      instance
        .manager
          .unregisterInputDeviceListener(
            instance
          );
      instance = null;
    }
    registered = false;
    logged.clear();
  }

  synchronized private static void remove(
    int device
  )
  {
    state.remove(device);
    physical.remove(device);
  }

  /**
   * All three listener callbacks land here. Dropping the cached mapping makes a changed device
   * rebuild its ranges on its next event.
   */
  private void changed(int id)
  {
    remove(id);
    Log
      .i(
        "ZSController",
        connectedNames()
      );
  }

  @Override
  public void onInputDeviceAdded(
    int id
  )
  {
    changed(id);
  }

  @Override
  public void onInputDeviceChanged(
    int id
  )
  {
    changed(id);
  }

  @Override
  public void onInputDeviceRemoved(
    int id
  )
  {
    changed(id);
  }
}
