/*
 * Runs the on-screen pad editor, with a preview where controls are dragged and sliders and a
 * switch that edit the selected control plus the shared stick dead zone. The listener classes
 * share layout, selected and binding with it. bind pushes the selected placement into the widgets
 * while binding is true, so the listeners ignore those programmatic updates. changed refreshes the
 * labels, redraws and saves after every user edit. onCreate hands widget construction to
 * ModernHud.editor.
 */
package com.valsavio.test;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

/** Visual editor for the on-screen pad; every change is saved immediately. */
public final class ControlsActivity extends Activity {
    /**
     * Receives raw slider progress; each implementation maps it back to a layout value, undoing
     * the offsets used in bind.
     */
    interface Change { void set(int progress); }
    ControlLayout layout;
    private Preview preview;
    private Spinner picker;
    private TextView sizeLabel, alphaLabel, xLabel, yLabel, deadLabel;
    private SeekBar size, alpha, x, y, dead;
    private Switch visible;
    /**
     * Index into both layout.items and ControlLayout.DEFINITIONS.
     */
    int selected;
    /**
     * True only while bind writes widget values, so their change callbacks don't count as edits.
     */
    boolean binding;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        ModernHud.editor(this);
    }

    @Override protected void onPause() { super.onPause(); }

    private final class Preview extends View {
        private final PadPainter painter = new PadPainter();
        private final Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Pointer id of the active drag, or -1 when no control is held.
         */
        private int finger = -1;
        /**
         * Distance from the touch point to the control's centre, kept so the control doesn't jump
         * to centre itself under the finger.
         */
        private float offsetX, offsetY;

        Preview(Context context) {
            super(context);
            setContentDescription("Vista previa: arrastra para mover los controles");
        }

        @Override protected void onDraw(Canvas canvas) {
            canvas.drawColor(0xFF17252C);
            grid.setColor(0xFF24353D);
            grid.setStrokeWidth(1);
            // An 8-column by 4-row guide grid.
            for (int i = 1; i < 8; i++) canvas.drawLine(getWidth() * i / 8f, 0, getWidth() * i / 8f, getHeight(), grid);
            for (int i = 1; i < 4; i++) canvas.drawLine(0, getHeight() * i / 4f, getWidth(), getHeight() * i / 4f, grid);
            for (int i = 0; i < layout.items.length; i++) {
                ControlLayout.Placement pose = layout.items[i];
                // Hidden controls are still drawn at 0.15 opacity so they can be found and moved.
                painter.control(canvas, ControlLayout.DEFINITIONS[i], layout.bounds(i, getWidth(), getHeight()),
                        pose.visible ? pose.opacity : .15f, false, 0, 0, i == selected);
            }
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // Searches from the last item, which is painted on top, so the visible control
                // wins where bounds overlap.
                for (int i = layout.items.length - 1; i >= 0; i--) {
                    RectF bounds = layout.bounds(i, getWidth(), getHeight());
                    if (bounds.contains(event.getX(), event.getY())) {
                        selected = i;
                        picker.setSelection(i);
                        bind();
                        finger = event.getPointerId(0);
                        offsetX = event.getX() - bounds.centerX();
                        offsetY = event.getY() - bounds.centerY();
                        // Stops the parent from taking over the gesture mid-drag.
                        getParent().requestDisallowInterceptTouchEvent(true);
                        return true;
                    }
                }
                // A touch that misses every control returns false so the event goes elsewhere.
                return false;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && finger >= 0) {
                int index = event.findPointerIndex(finger);
                if (index >= 0) {
                    ControlLayout.Placement pose = layout.items[selected];
                    // Positions are fractions of the preview measured at the centre: on an 800 px
                    // wide preview, a touch at x 500 with offset 20 gives 0.6.
                    pose.x = ControlLayout.clamp((event.getX(index) - offsetX) / getWidth(), 0, 1);
                    pose.y = ControlLayout.clamp((event.getY(index) - offsetY) / getHeight(), 0, 1);
                    bind(); changed();
                }
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                finger = -1;
                // Reports the finished gesture as a click, as accessibility services expect for
                // custom touch handling.
                performClick();
            }
            return true;
        }

        @Override public boolean performClick() { super.performClick(); return true; }
    }

    /**
     * Only asks for sensor landscape when a different orientation is requested, avoiding a
     * repeated request.
     */
    private static void editorLandscape(Activity activity) {
        if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    private static void editorLandscapeIgnored(Activity activity, int orientation) {
        editorLandscape(activity);
    }

    private SeekBar slider(LinearLayout parent, int max, Change callback) {
        SeekBar seek = new SeekBar(this);
        seek.setMax(max);
        parent.addView(seek);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Both checks are needed: without them, setProgress calls from bind would write
                // back and save rounded values.
                if (fromUser && !binding) { callback.set(progress); changed(); }
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        return seek;
    }

    private TextView text(LinearLayout parent, String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(0xFFE6EDF0);
        view.setPadding(0, 10, 0, 8);
        parent.addView(view);
        return view;
    }

    private void button(LinearLayout parent, String value, View.OnClickListener callback) {
        Button view = new Button(this); view.setText(value); view.setAllCaps(false); view.setOnClickListener(callback); parent.addView(view);
    }

    final void bind() {
        // Does nothing until the sliders exist.
        if (size == null) return;
        binding = true;
        ControlLayout.Placement pose = layout.items[selected];
        visible.setChecked(pose.visible);
        // Sliders start at an offset: size progress 0 means 60 %, so a size of 1.0 gives progress
        // 40. Opacity is offset by 10 and the dead zone by 2.
        size.setProgress(Math.round(pose.size * 100) - 60);
        alpha.setProgress(Math.round(pose.opacity * 100) - 10);
        x.setProgress(Math.round(pose.x * 100));
        y.setProgress(Math.round(pose.y * 100));
        dead.setProgress(Math.round(layout.deadZone * 100) - 2);
        labels();
        // Cleared before redrawing; further widget changes from here on count as user edits.
        binding = false;
        preview.invalidate();
    }

    private void labels() {
        ControlLayout.Placement pose = layout.items[selected];
        sizeLabel.setText("Tamaño: " + Math.round(pose.size * 100) + " %");
        alphaLabel.setText("Opacidad: " + Math.round(pose.opacity * 100) + " %");
        xLabel.setText("Horizontal: " + Math.round(pose.x * 100) + " %");
        yLabel.setText("Vertical: " + Math.round(pose.y * 100) + " %");
        deadLabel.setText("Zona muerta de palancas: " + Math.round(layout.deadZone * 100) + " %");
    }

    /**
     * Saves on every call, including each drag move, so no separate save on pause is needed.
     */
    final void changed() { labels(); preview.invalidate(); layout.save(this); }
}
