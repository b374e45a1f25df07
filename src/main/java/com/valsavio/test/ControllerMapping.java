/*
 * Translates one physical controller's raw key codes and axis readings into a fixed layout: a set
 * of Android gamepad key codes and six axes normalised to [-1, 1]. The constructor uses the
 * device's motion ranges and vendor id to choose which axes serve as the right stick and the
 * triggers. Callers feed keyEvent and value as events arrive, then read buttons and axes. The only
 * state is the held raw keys and the last value per axis, so reads may happen in any order.
 */
package com.valsavio.test;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final public class ControllerMapping
{
  final public static int A =
    KeyEvent.KEYCODE_BUTTON_A;
  final public static int B =
    KeyEvent.KEYCODE_BUTTON_B;
  final public static int BX =
    KeyEvent.KEYCODE_BUTTON_X;
  final public static int BY =
    KeyEvent.KEYCODE_BUTTON_Y;
  final public static int L1 =
    KeyEvent.KEYCODE_BUTTON_L1;
  final public static int R1 =
    KeyEvent.KEYCODE_BUTTON_R1;
  final public static int L2 =
    KeyEvent.KEYCODE_BUTTON_L2;
  final public static int R2 =
    KeyEvent.KEYCODE_BUTTON_R2;
  final public static int SELECT =
    KeyEvent.KEYCODE_BUTTON_SELECT;
  final public static int START =
    KeyEvent.KEYCODE_BUTTON_START;
  final public static int L3 =
    KeyEvent.KEYCODE_BUTTON_THUMBL;
  final public static int R3 =
    KeyEvent.KEYCODE_BUTTON_THUMBR;
  final public static int MODE =
    KeyEvent.KEYCODE_BUTTON_MODE;
  final public static int X =
    MotionEvent.AXIS_X;
  final public static int Y =
    MotionEvent.AXIS_Y;
  final public static int HAT_X =
    MotionEvent.AXIS_HAT_X;
  final public static int HAT_Y =
    MotionEvent.AXIS_HAT_Y;
  final public static int LT =
    MotionEvent.AXIS_LTRIGGER;
  final public static int RT =
    MotionEvent.AXIS_RTRIGGER;
  final public static int GAS =
    MotionEvent.AXIS_GAS;
  final public static int BRAKE =
    MotionEvent.AXIS_BRAKE;
  final public static int Z =
    MotionEvent.AXIS_Z;
  final public static int RX =
    MotionEvent.AXIS_RX;
  final public static int RY =
    MotionEvent.AXIS_RY;
  final public static int RZ =
    MotionEvent.AXIS_RZ;

  /**
   * Copy of one InputDevice motion range: the axis id, the reported min and max, and the flat
   * width around centre.
   */
  public static final class Range
  {
    public final int axis;
    public final float min;
    public final float max;
    public final float flat;

    public Range(
      int axis,
      float min,
      float max,
      float flat
    )
    {
      this.axis = axis;
      this.min = min;
      this.max = max;
      this.flat = flat;
    }
  }

  private final Map < Integer, Range > ranges =
    new HashMap<>();
  private final Map < Integer, Float > values =
    new HashMap<>();
  /**
   * Holds raw key codes, not mapped ones; key() is applied whenever the set is read.
   */
  private final Set < Integer > keys =
    new HashSet<>();
  /**
   * sony is true when the vendor is 0x054c, and it enables the positional mapping of generic
   * buttons in key.
   */
  private final boolean sony;
  public final int rightX;
  public final int rightY;
  public final int leftTrigger;
  public final int rightTrigger;

  public ControllerMapping(
    List < Range > motion,
    int vendor
  )
  {
    for (
      Range range : motion
    )
      ranges.put(
        range.axis,
        range
      );
    sony = vendor == 0x054c;
    // Z/RZ pair usable as a right stick
    boolean rightStick =
      stickRange(
        MotionEvent.AXIS_Z
      )
        && stickRange(
          MotionEvent.AXIS_RZ
        );
    boolean lowerRight =
      stickRange(RX)
        && stickRange(RY);
    // RX/RY becomes the right stick only when Z/RZ is not a usable stick pair, or when the vendor
    // is 0x045e and the device reports neither LT nor RT. Example: with Z, RZ, RX and RY all
    // bipolar and vendor 0x054c, the right stick is Z/RZ.
    boolean lowerConflict =
      rightStick
        && (
          vendor != 0x045e
            || ranges
              .containsKey(
                LT
              )
              || ranges
                .containsKey(
                  RT
                )
        );
    boolean useLowerRight =
      lowerRight
        && !lowerConflict;
    rightX =
      useLowerRight
        ? RX
        : rightStick
          ? Z
          : -1;
    rightY =
      useLowerRight
        ? RY
        : rightStick
          ? RZ
          : -1;
    // This must run after rightX and rightY are set, because first skips right-stick axes.
    // Continuing the example: with no LT or BRAKE range, RX becomes the left trigger.
    leftTrigger =
      first(
        LT,
        BRAKE,
        useLowerRight ? Z : RX
      );
    rightTrigger =
      first(
        RT,
        GAS,
        useLowerRight ? RZ : RY
      );
  }

  private boolean stickRange(
    int axis
  )
  {
    Range range =
      ranges.get(
        axis
      );
    return range != null
      && range.min < 0f
      && range.max > 0f;
  }

  /**
   * Returns the first candidate the device reports that the right stick does not use, or -1 when
   * there is none.
   */
  private int first(
    int... axes
  )
  {
    for (
      int axis : axes
    )
      if (
        axis != rightX
          && axis != rightY
          && ranges
            .containsKey(
              axis
            )
      )
        return axis;
    return -1;
  }

  /**
   * Non-finite readings are stored as 0, so the later math stays finite.
   */
  public void value(
    int axis,
    float value
  )
  {
    values.put(
      axis,
      Float.isNaN(value)
        || Float.isInfinite(
          value
        )
        ? 0f
        : value
    );
  }

  private float value(int axis)
  {
    Float value =
      values
        .get(
          axis
        );
    return value == null
      ? 0f
      : value;
  }

  /**
   * A return of -1 means unmapped, and callers then treat the key as not part of the gamepad.
   */
  public int key(int code)
  {
    if (
      code
        == KeyEvent.KEYCODE_BACK
    )
      return SELECT;
    if (
      code
        == KeyEvent.KEYCODE_MENU
    )
      return START;
    if (
      code
        == KeyEvent.KEYCODE_DPAD_CENTER
    )
      return A;
    // DPAD_UP through DPAD_RIGHT are the d-pad codes. L1 through MODE is a contiguous key code
    // block that includes the triggers, thumbs, START and SELECT.
    if (
      code >= KeyEvent.KEYCODE_DPAD_UP
        && code <= KeyEvent.KEYCODE_DPAD_RIGHT
        || code == A
        || code == B
        || code == BX
        || code == BY
        || (
          code >= L1
            && code <= MODE
        )
    )
      return code;
    // Generic buttons BUTTON_1 to BUTTON_12 are mapped by position: BUTTON_1 becomes X, BUTTON_2
    // becomes A, and so on up to BUTTON_12, which becomes R3.
    if (
      sony
        && code >= KeyEvent.KEYCODE_BUTTON_1
        && code <= KeyEvent.KEYCODE_BUTTON_12
    )
      return new int[] {
        BX,
        A,
        B,
        BY,
        L1,
        R1,
        L2,
        R2,
        SELECT,
        START,
        L3,
        R3
      }[code - KeyEvent.KEYCODE_BUTTON_1];
    return -1;
  }

  public boolean keyEvent(
    int code,
    boolean down
  )
  {
    if (
      key(code)
        < 0
    )
      return false;
    if (down)
      keys
        .add(
          code
        );
    else
      keys
        .remove(
          code
        );
    return true;
  }

  public Set < Integer >
  buttons()
  {
    Set < Integer > out =
      new HashSet<>();
    for (
      int code : keys
    )
    {
      int key =
        key(
          code
        );
      // L2 and R2 are left out of the button set; trigger reports them as a full axis through
      // held.
      if (
        key != L2
          && key != R2
      )
        out.add(
          key
        );
    }
    float x =
      value(
        HAT_X
      );
    float y =
      value(
        HAT_Y
      );
    // Hat values beyond ±0.5 become d-pad buttons, and a positive HAT_Y means down. Example: HAT_X
    // -1 adds DPAD_LEFT.
    if (
      x < -.5f
    )
      out.add(
        KeyEvent.KEYCODE_DPAD_LEFT
      );
    if (
      x > .5f
    )
      out.add(
        KeyEvent.KEYCODE_DPAD_RIGHT
      );
    if (
      y < -.5f
    )
      out.add(
        KeyEvent.KEYCODE_DPAD_UP
      );
    if (
      y > .5f
    )
      out.add(
        KeyEvent.KEYCODE_DPAD_DOWN
      );
    return out;
  }

  /**
   * Matches by mapped key, so on a sony device a held BUTTON_7 counts as L2.
   */
  private boolean held(int key)
  {
    for (
      int code : keys
    )
      if (
        key(
          code
        ) == key
      )
        return true;
    return false;
  }

  private float stick(int axis)
  {
    Range range =
      ranges.get(
        axis
      );
    // An axis of -1, meaning no right stick, has no range and reads 0.
    if (range == null)
      return 0f;
    float value =
      value(
        axis
      );
    // The dead zone is the larger of the device's flat value and 4% of the larger half-range. Each
    // side divides by its own half-range, so asymmetric ranges still reach -1 and 1. Example:
    // range -32768..32767 with flat 0 gives a dead zone of 1310.72, and a reading of -16384 maps
    // to -0.5.
    float dead =
      Math.max(
        range.flat,
        Math
          .max(
            -range.min,
            range.max
          )
            * .04f
      );
    if (
      Math.abs(value)
        <= dead
    )
      return 0f;
    float limit =
      value
        < 0f
        ? -range.min
        : range.max;
    return limit > 0f
      ? clamp(
          value
            / limit,
          -1f,
          1f
        )
      : 0f;
  }

  private float trigger(
    int axis,
    int key
  )
  {
    // The result runs from -1 (released) to 1 (fully pressed); a held digital L2 or R2 forces 1.
    if (
      held(
        key
      )
    )
      return 1f;
    Range range =
      ranges.get(
        axis
      );
    // No range, no reading yet, or an empty span all count as released.
    if (
      range == null
        || !values
          .containsKey(
            axis
          )
        || range.max
          <= range.min
    )
      return -1f;
    float value =
      value(
        axis
      );
    if (
      value
        - range.min
        <= Math
          .max(
            range.flat,
            (
              range.max
                - range.min
            )
              * .02f
          )
    )
      return -1f;
    // Maps min..max linearly onto -1..1. Example: range 0..1 read at 0.5 gives 0.5*2/1-1 = 0.
    return clamp(
      (
        value
          - range.min
      )
        * 2f
        / (
          range.max
            - range.min
        )
        - 1f,
      -1f,
      1f
    );
  }

  /**
   * Fixed order LX, LY, RX, RY, LT, RT, matching the six axes that ensureVirtualPad primes.
   */
  public float[] axes()
  {
    return new float[] {
      stick(
        MotionEvent.AXIS_X
      ),
      stick(
        MotionEvent.AXIS_Y
      ),
      stick(
        rightX
      ),
      stick(
        rightY
      ),
      trigger(
        leftTrigger,
        L2
      ),
      trigger(
        rightTrigger,
        R2
      )
    };
  }

  /**
   * No NaN check here, because value already stores non-finite readings as 0.
   */
  private static float clamp(
    float value,
    float min,
    float max
  )
  {
    return Math.max(
      min,
      Math.min(
        max,
        value
      )
    );
  }

  /**
   * Used in the log line that profile writes when it builds a mapping.
   */
  public String description()
  {
    return
    "right="
      + rightX
      + ","
      + rightY
      + " triggers="
      + leftTrigger
      + ","
      + rightTrigger;
  }

}
