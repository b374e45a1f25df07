/*
 * Drives ControlsActivity by touch, sliders, checkbox and buttons. It checks what Guardar,
 * Cancelar and the base and control resets leave in the stored layout, and that a new game's
 * overlay acts on it. Touches go to the preview at points taken from the bounds ModernHud
 * computes, mapped into the preview's fitted frame.
 */
package com.valsavio.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.company.game.GameSurfaceShadow;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1536dp-h716dp-land-mdpi", shadows = GameSurfaceShadow.class)
public class EditorTest {
  private ControlsActivity editor;
  private View preview;
  private final List<SeekBar> sliders = new ArrayList<>();
  private CheckBox visible;

  @Before public void open() {
    // menuMode is static, so each test starts from the normal layout whatever an earlier test
    // left.
    ReflectionHelpers.setStaticField(ModernHud.class, "menuMode", false);
    editor = Robolectric.buildActivity(ControlsActivity.class).setup().get();
    ViewGroup root = (ViewGroup) ((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0);
    preview = ((ViewGroup) root.getChildAt(1)).getChildAt(0);
    collect(root);
    preview.draw(new Canvas());
  }

  private void collect(View view) {
    if (view instanceof SeekBar) sliders.add((SeekBar) view);
    // If there were several checkboxes, the last one in tree order would be kept.
    if (view instanceof CheckBox) visible = (CheckBox) view;
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i));
  }

  /** The preview's frame: the 1536 x 716 viewport fitted and centred in the view. */
  private RectF frame() {
    // w is the widest frame that fits both ways. For a 1000 x 400 preview, min(1000, 400 x 2.145)
    // ≈ 858 and h = 400, so the frame is centred across.
    float ratio = 1536f / 716f, w = Math.min(preview.getWidth(), preview.getHeight() * ratio), h = w / ratio;
    return new RectF((preview.getWidth() - w) / 2, (preview.getHeight() - h) / 2,
      (preview.getWidth() + w) / 2, (preview.getHeight() + h) / 2);
  }

  /** Drags control i by a fraction of the frame from where the given layout has it. */
  private void drag(ControlLayout layout, int i, float dx, float dy) {
    RectF frame = frame(), r = ModernHud.bounds(layout, i, frame.width(), frame.height());
    // r is in frame coordinates, so the frame's top-left is added to reach a preview point.
    float x = frame.left + r.centerX(), y = frame.top + r.centerY();
    touch(MotionEvent.ACTION_DOWN, x, y);
    // dx and dy are fractions of the frame's width and height. The up event goes to the same point
    // as the move.
    touch(MotionEvent.ACTION_MOVE, x + dx * frame.width(), y + dy * frame.height());
    touch(MotionEvent.ACTION_UP, x + dx * frame.width(), y + dy * frame.height());
  }

  private void touch(int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    preview.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
  }

  private void slide(int slider, int progress) {
    // Calls the listener directly with fromUser true, as a user moving the slider would.
    shadowOf(sliders.get(slider)).getOnSeekBarChangeListener().onProgressChanged(sliders.get(slider), progress, true);
  }

  @Test public void savedEditsAreReadBackAndUsedByTheOverlay() {
    // Control 9 is dragged .1 of the frame left and .2 up. It is expected back at x ≈ .673 and y ≈
    // .71.
    drag(new ControlLayout(), 9, -.1f, -.2f);
    slide(0, 80);
    slide(1, 40);
    slide(2, 45);
    GameRun.click(editor, "Combate / Menús");
    // Prepares ModernHud in menu mode so the second drag moves control 8 of that layout, read back
    // after saving at x ≈ .71.
    ReflectionHelpers.setStaticField(ModernHud.class, "menuMode", true);
    ModernHud.prepare(editor);
    drag(ModernHud.activeLayout(null), 8, -.2f, 0);
    GameRun.click(editor, "Guardar");
    assertTrue(editor.isFinishing());

    ControlLayout.Placement b = ControlLayout.load(editor).items[9];
    assertEquals(.673f, b.x, .002f);
    assertEquals(.71f, b.y, .002f);
    assertEquals(1.4f, b.size, 1e-5f);
    assertEquals(.5f, b.opacity, 1e-5f);
    // The opacity is also expected as the global HUD opacity in zero_modern_hud.
    assertEquals(.5f, editor.getSharedPreferences("zero_modern_hud", Context.MODE_PRIVATE).getFloat("opacity", 0), 1e-5f);
    ModernHud.prepare(editor);
    assertEquals(.71f, ModernHud.activeLayout(null).items[8].x, .002f);

    // A fresh game run reads the saved layout. A tap at control 9's new centre must reach the
    // runtime as key 97 of the virtual pad.
    GameRun game = new GameRun();
    float[] centre = game.centre(9);
    game.tap(centre[0], centre[1]);
    assertTrue(GameRun.runtime().contains("onGPKeyDown " + ControllerBridge.VIRTUAL_ID + " 97"));
  }

  @Test public void cancelStoresNothing() {
    drag(new ControlLayout(), 9, -.1f, -.2f);
    GameRun.click(editor, "Cancelar");
    assertTrue(editor.isFinishing());
    // Cancelar finishes without saving, so control 9 still loads at its default x.
    assertEquals(ControlLayout.DEFINITIONS[9].x, ControlLayout.load(editor).items[9].x, 0f);
  }

  @Test public void baseAndControlResets() {
    ControlLayout moved = new ControlLayout();
    drag(moved, 9, -.1f, 0);
    GameRun.click(editor, "Guardar como base");
    // moved is shifted .1 to match where control 9 now is, so the second drag starts from its real
    // centre. Restaurar base undoes that drag, back to the saved x ≈ .673.
    moved.items[9].x -= .1f;
    drag(moved, 9, -.2f, 0);
    GameRun.click(editor, "Restaurar base");

    drag(new ControlLayout(), 10, 0, -.1f);
    slide(0, 80);
    visible.setChecked(false);
    // Undoes the move, the slider change and the unchecked box on control 10 alone, so it saves at
    // its default y, size 1 and visible.
    GameRun.click(editor, "Restaurar control");
    GameRun.click(editor, "Guardar");

    ControlLayout saved = ControlLayout.load(editor);
    assertEquals(.673f, saved.items[9].x, .002f);
    assertEquals(ControlLayout.DEFINITIONS[10].y, saved.items[10].y, 0f);
    assertEquals(1f, saved.items[10].size, 0f);
    assertTrue(saved.items[10].visible);
  }
}
