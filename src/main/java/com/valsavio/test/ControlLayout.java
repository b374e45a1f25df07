/*
 * Holds the touch controls as a fixed table of definitions, with default centres and reference
 * sizes, and a parallel array of user placements that uses the same indexes. load reads placements
 * from a JSON string in shared preferences, clamping each value and falling back to defaults. save
 * writes them back under each definition's id. rawBounds turns a placement into a screen
 * rectangle, and bounds defers to ModernHud.
 */
package com.valsavio.test;

import android.content.Context;
import android.graphics.RectF;
import android.view.KeyEvent;

import org.json.JSONException;
import org.json.JSONObject;

/** Touch HUD layout: control definitions and their saved placements. */
public final class ControlLayout
{
  /**
   * These are negative sentinels for controls that are not a single key press. Android key codes
   * are non-negative, so they cannot be mistaken for one.
   */
  public static final int LEFT_STICK = -10;
  public static final int RIGHT_STICK = -11;
  public static final int L2 = -2;
  public static final int R2 = -3;

  /**
   * x and y are the default centre as fractions of screen width and height. w and h are pixel
   * sizes on a 1536x716 reference screen, and rawBounds scales them.
   */
  public static final class Definition
  {
    public final String id;
    public final String label;
    public final float x;
    public final float y;
    public final float w;
    public final float h;
    public final int action;

    Definition(
      String id,
      String label,
      float x,
      float y,
      float w,
      float h,
      int action)
    {
      this.id = id;
      this.label = label;
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
      this.action = action;
    }

    public boolean stick()
    {
      return action == LEFT_STICK || action == RIGHT_STICK;
    }

    /**
     * The four d-pad codes are consecutive from DPAD_UP to DPAD_RIGHT.
     */
    public boolean dpad()
    {
      return action >= KeyEvent.KEYCODE_DPAD_UP
        && action <= KeyEvent.KEYCODE_DPAD_RIGHT;
    }
  }

  /**
   * Array order fixes each control's index into items. id is the control's key in the saved JSON,
   * so renaming an id makes load ignore its stored entry. Several entries may share an action; for
   * example, two controls send R2.
   */
  public static final Definition[] DEFINITIONS = new Definition[]{
    new Definition(
      "ls",
      "Movimiento",
      .125f,
      .765f,
      244,
      244,
      LEFT_STICK
    ),
    new Definition(
      "rs",
      "Mira",
      .835f,
      .765f,
      222,
      222,
      RIGHT_STICK
    ),
    new Definition(
      "l2",
      "MIRA",
      .099f,
      .400f,
      84,
      84,
      L2
    ),
    new Definition(
      "l1",
      "L1",
      .769f,
      .085f,
      76,
      76,
      KeyEvent.KEYCODE_BUTTON_L1
    ),
    new Definition(
      "r2",
      "FUEGO",
      .875f,
      .490f,
      100,
      100,
      R2
    ),
    new Definition(
      "r1",
      "R1",
      .719f,
      .085f,
      76,
      76,
      KeyEvent.KEYCODE_BUTTON_R1
    ),
    new Definition(
      "l3",
      "CORRER",
      .737f,
      .550f,
      82,
      82,
      KeyEvent.KEYCODE_BUTTON_THUMBL
    ),
    new Definition(
      "r3",
      "MODO",
      .970f,
      .195f,
      76,
      76,
      KeyEvent.KEYCODE_BUTTON_THUMBR
    ),
    new Definition(
      "a",
      "USAR",
      .950f,
      .660f,
      78,
      78,
      KeyEvent.KEYCODE_BUTTON_A
    ),
    new Definition(
      "b",
      "B",
      .773f,
      .910f,
      78,
      78,
      KeyEvent.KEYCODE_BUTTON_B
    ),
    new Definition(
      "x",
      "RECARGA",
      .716f,
      .740f,
      84,
      84,
      KeyEvent.KEYCODE_BUTTON_X
    ),
    new Definition(
      "y",
      "ARMA",
      .797f,
      .490f,
      84,
      84,
      KeyEvent.KEYCODE_BUTTON_Y
    ),
    new Definition(
      "up",
      "\u25b2",
      .290f,
      .615f,
      52,
      52,
      KeyEvent.KEYCODE_DPAD_UP
    ),
    new Definition(
      "down",
      "\u25bc",
      .290f,
      .760f,
      52,
      52,
      KeyEvent.KEYCODE_DPAD_DOWN
    ),
    new Definition(
      "left",
      "\u25c0",
      .256f,
      .687f,
      52,
      52,
      KeyEvent.KEYCODE_DPAD_LEFT
    ),
    new Definition(
      "right",
      "\u25b6",
      .324f,
      .687f,
      52,
      52,
      KeyEvent.KEYCODE_DPAD_RIGHT
    ),
    new Definition(
      "select",
      "MOCHILA",
      .830f,
      .085f,
      76,
      76,
      KeyEvent.KEYCODE_BUTTON_SELECT
    ),
    new Definition(
      "start",
      "MEN\u00da",
      .960f,
      .085f,
      76,
      76,
      KeyEvent.KEYCODE_BUTTON_START
    ),
    new Definition(
      "fire_left",
      "FUEGO",
      .225f,
      .400f,
      106,
      106,
      R2
    ),
    new Definition(
      "map",
      "Mapa",
      .895f,
      .085f,
      76,
      76,
      KeyEvent.KEYCODE_DPAD_RIGHT
    ),
    new Definition(
      "pda",
      "PDA",
      .970f,
      .320f,
      76,
      76,
      KeyEvent.KEYCODE_DPAD_LEFT
    )
  };

  /**
   * Mutable per-control settings. x and y are fractions, as in Definition, and size multiplies the
   * scaled size. Here, opacity and visible are only stored and persisted.
   */
  public static final class Placement
  {
    public float x;
    public float y;
    public float size = 1f;
    public float opacity = .65f;
    public boolean visible = true;
  }

  public final Placement[] items =
    new Placement[DEFINITIONS.length];
  /**
   * Stick dead-zone setting saved with the layout; load keeps it within .02 to .30.
   */
  public float deadZone = .08f;

  public ControlLayout()
  {
    for (int i = 0; i < items.length; i++)
      reset(i);
  }

  /**
   * Replaces the Placement object rather than editing it, so any reference held to the old object
   * stops tracking items[i].
   */
  public void reset(int i)
  {
    Placement item = new Placement();
    item.x = DEFINITIONS[i].x;
    item.y = DEFINITIONS[i].y;
    items[i] = item;
  }

  /**
   * Non-finite input returns min rather than a clamped value. For example, a NaN deadZone read
   * from storage loads as .02.
   */
  public static float clamp(float value, float min, float max)
  {
    if (Float.isNaN(value) || Float.isInfinite(value))
      return min;
    return Math.max(min, Math.min(max, value));
  }

  /**
   * Control rectangle scaled to the screen size, with its centre clamped so
   * the control stays inside the screen.
   */
  public RectF rawBounds(int i, float w, float h)
  {
    Placement item = items[i];
    Definition definition = DEFINITIONS[i];
    // The scale is the smaller ratio to the 1536x716 reference, which keeps the aspect ratio.
    // Example: on a 768x716 screen the scale is 0.5, so the left stick is 122 px wide; its centre
    // .125*768 = 96 is clamped to [61, 707] and stays 96.
    float scale = Math.min(w / 1536f, h / 716f) * item.size;
    float width = Math.min(w, definition.w * scale);
    float height = Math.min(h, definition.h * scale);
    // Clamping the centre by half the size keeps the whole rectangle on screen. width and height
    // are already capped to the screen, so the clamp range is never inverted.
    float cx = clamp(item.x * w, width / 2f, w - width / 2f);
    float cy = clamp(item.y * h, height / 2f, h - height / 2f);
    return new RectF(
      cx - width / 2f,
      cy - height / 2f,
      cx + width / 2f,
      cy + height / 2f
    );
  }

  public static ControlLayout load(Context context)
  {
    ControlLayout out = new ControlLayout();
    try
    {
      // A missing preference reads as "{}", which gives all defaults. Malformed JSON throws here,
      // before any field changes, so the catch returns a fully default layout.
      JSONObject data = new JSONObject(
        context
          .getSharedPreferences("touch_pad_hud_v2", Context.MODE_PRIVATE)
            .getString("layout", "{}")
      );
      out.deadZone = clamp(
        (float) data.optDouble("deadZone", .08),
        .02f,
        .30f
      );
      for (int i = 0; i < DEFINITIONS.length; i++)
      {
        // Controls absent from the JSON keep their defaults. A present control with missing keys
        // falls back key by key.
        JSONObject item = data.optJSONObject(DEFINITIONS[i].id);
        if (item == null)
          continue;
        Placement st = out.items[i];
        st.x = clamp(
          (float) item.optDouble("x", st.x),
          0f,
          1f
        );
        st.y = clamp(
          (float) item.optDouble("y", st.y),
          0f,
          1f
        );
        // size and opacity fall back to literal defaults, not to the current placement.
        st.size = clamp(
          (float) item.optDouble("size", 1),
          .60f,
          1.80f
        );
        st.opacity = clamp(
          (float) item.optDouble("opacity", .65),
          .10f,
          1f
        );
        st.visible = item.optBoolean("visible", true);
      }
    }
    catch (JSONException ignored)
    {
    }
    return out;
  }

  public void save(Context context)
  {
    try
    {
      JSONObject data = new JSONObject();
      data.put("version", 1);
      data.put("deadZone", deadZone);
      for (int i = 0; i < DEFINITIONS.length; i++)
      {
        Placement item = items[i];
        JSONObject saved = new JSONObject();
        // Floats are widened to double for JSON, and load casts them back to float. A NaN or
        // infinite value makes put throw, and the catch then discards the whole save.
        saved.put("x", item.x);
        saved.put("y", item.y);
        saved.put("size", item.size);
        saved.put("opacity", item.opacity);
        saved.put("visible", item.visible);
        data.put(DEFINITIONS[i].id, saved);
      }
      // apply updates the in-memory preferences at once and writes to disk in the background,
      // under the file and key that load reads.
      context
        .getSharedPreferences("touch_pad_hud_v2", Context.MODE_PRIVATE)
          .edit()
            .putString("layout", data.toString())
              .apply();
    }
    catch (JSONException ignored)
    {
    }
  }

  public RectF bounds(int i, float w, float h)
  {
    return ModernHud.bounds(this, i, w, h);
  }

 }
