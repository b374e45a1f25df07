/*
 * A full-screen view added over the activity content that turns touches into gamepad input,
 * emulated mouse events or menu actions. Each new pointer is hit-tested against the visible
 * controls of ModernHud.activeLayout(layout). Sticks and buttons are bound to that pointer in
 * contacts and reach ControllerBridge through PadState, and a touch outside every control becomes
 * the single mouse pointer. A static instance lets pause and destroy release input, and releaseAll
 * also runs on resize, focus loss, cancel and detach, so no input stays held. Drawing eases the
 * stick knobs toward their targets and repaints until they settle.
 */
package com.valsavio.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Arrays;
import java.util.HashMap;

/** Customizable touch controls drawn over the GameMaker surface. */
public final class TouchOverlay extends View {
    private final Activity activity;
    private final PadPainter painter = new PadPainter();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Maps a pointer id to its index in ControlLayout.DEFINITIONS, only for pointers that started
     * on a control.
     */
    private final HashMap<Integer,Integer> contacts = new HashMap<>();
    /**
     * Pointer id owning each stick, or -1. Slot 0 is the left stick; slot 1 is the other one.
     */
    private final int[] stickOwner = {-1, -1};
    /**
     * target holds the latest stick axes (0-1 left, 2-3 the other stick), and visual eases toward
     * it in onDraw to place the drawn knobs.
     */
    private final float[] target = new float[4], visual = new float[4];
    private final PadState pad = new PadState(new PadState.Sink() {
        // Triggers L2 and R2 are reported as the analog axes 4 and 5.
        @Override public void button(int action, boolean down) {
            // Pressed sends 1 and released sends -1, matching PadState's resting -1 for these
            // axes. axis here is this sink's own method, so the values go straight to
            // ControllerBridge without PadState's clamping or change check.
            if (action == ControlLayout.L2) { axis(4, down ? 1f : -1f); return; }
            if (action == ControlLayout.R2) { axis(5, down ? 1f : -1f); return; }
            ControllerBridge.button(action, down);
        }
        @Override public void axis(int index, float value) { ControllerBridge.axis(index, value); }
    });
    private ControlLayout layout;
    /**
     * mousePointer is the pointer id driving the emulated mouse, or -1; mouseButton is 0 or 1 and
     * is fixed when that touch starts.
     */
    private View gameSurface; private int mousePointer = -1, mouseButton;
    /**
     * settings is the gear's hit rectangle, set in onSizeChanged; rightNext makes only the next
     * mouse touch use button 1.
     */
    private final RectF settings = new RectF(); private boolean rightNext;
    /**
     * The most recently installed overlay; install releases the previous overlay's input before
     * replacing it.
     */
    private static TouchOverlay instance;

    private TouchOverlay(Activity activity) {
        super(activity); this.activity = activity; layout = ControlLayout.load(activity);
        setFocusable(false); setClickable(true);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public static void install(Activity activity) {
        Diagnostics.start(activity); ControllerBridge.install(activity);
        ViewGroup content = activity.findViewById(android.R.id.content); if (content == null) return;
        if (instance != null) instance.releaseAll();
        TouchOverlay overlay = new TouchOverlay(activity);
        ModernHud.prepare(activity);
        // Searched once here; movePointer searches again if this is still null.
        overlay.gameSurface = findSurface(content);
        content.addView(overlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ModernHud.attachHud(overlay); instance = overlay;
    }

    public static void pause() { if (instance != null) instance.releaseAll(); ControllerBridge.pause(); }

    public static void destroy() {
        if (instance != null) { instance.releaseAll(); ModernHud.detachHud(instance); }
        ControllerBridge.destroy(); instance = null;
    }

    /**
     * Depth-first search that returns the first GLSurfaceView in child order, or null.
     */
    private static View findSurface(View view) {
        if (view instanceof GLSurfaceView) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findSurface(((ViewGroup) view).getChildAt(i)); if (found != null) return found;
        }
        return null;
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        ModernHud.viewport(this, w, h);
        // Resizing changes the control bounds, so held input is dropped. The scale fits a 1536x716
        // reference: a 3072x1432 view gives 2, so the gear is 128 wide and spans y 18 to 98.
        releaseAll(); float scale = Math.min(w / 1536f, h / 716f);
        float center = w / 2;
        settings.set(center - 32f * scale, 9f * scale, center + 32f * scale, 49f * scale);
    }

    @Override protected void onDraw(Canvas canvas) {
        if (ModernHud.hideTouch(this)) return;
        super.onDraw(canvas); boolean animate = false;
        // Each frame covers 40% of the remaining gap: from 0 toward 1 the values run 0.4, 0.64,
        // 0.784. Once the gap is at most 0.002 the value snaps to the target; otherwise animate
        // asks for another frame.
        for (int index = 0; index < 4; index++) {
            float delta = target[index] - visual[index]; visual[index] += delta * .40f;
            if (Math.abs(delta) > .002f) animate = true; else visual[index] = target[index];
        }

        for (int i = 0; i < ControlLayout.DEFINITIONS.length; i++) {
            ControlLayout.Definition d = ControlLayout.DEFINITIONS[i];
            ControlLayout.Placement placement = ModernHud.activeLayout(layout).items[i];
            if (!placement.visible) continue;
            // stickIndex is the first axis of the stick's pair in target and visual; stickIndex /
            // 2 gives its stickOwner slot.
            int stickIndex = d.action == ControlLayout.RIGHT_STICK ? 2 : 0;
            boolean active = d.stick() ? stickOwner[stickIndex / 2] >= 0 : pad.held(d.action);
            if (i == 12) { // the cross also lights up while any of its directions is held
                active |= pad.held(KeyEvent.KEYCODE_DPAD_DOWN)
                        || pad.held(KeyEvent.KEYCODE_DPAD_LEFT)
                        || pad.held(KeyEvent.KEYCODE_DPAD_RIGHT);
            }
            painter.control(canvas, d, ModernHud.activeLayout(layout).bounds(i, getWidth(), getHeight()),
                    ModernHud.alpha(placement.opacity), active,
                    d.stick() ? visual[stickIndex] : 0f,
                    d.stick() ? visual[stickIndex + 1] : 0f, false);
        }

        paint.setColor(0x66091118); // Translucent backing behind the settings gear.
        canvas.drawRoundRect(settings, settings.height()/2f, settings.height()/2f, paint);
        paint.setColor(0xbbe0e5e8); paint.setTextSize(settings.height()*.72f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("⚙", settings.centerX(), settings.centerY()-(paint.ascent()+paint.descent())/2f, paint);
        if (animate) postInvalidateOnAnimation();
        ModernHud.drawMode(this, canvas);
    }

    private int hit(float x, float y) {
        if (ModernHud.hideTouch(this)) return -1;
        // Scans from the last definition down, so later controls win where bounds overlap.
        for (int i = ControlLayout.DEFINITIONS.length - 1; i >= 0; i--) {
            if (ModernHud.activeLayout(layout).items[i].visible && ModernHud.activeLayout(layout).bounds(i, getWidth(), getHeight()).contains(x, y))
                return i;
        }
        return -1;
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (ModernHud.desktopMouse(e)) return true;
        if (ModernHud.sonyTouch(e)) return true;
        int action = e.getActionMasked(), index = e.getActionIndex(), id = e.getPointerId(index);
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            // Stops ancestor views from intercepting the gesture once the first finger lands.
            if (action == MotionEvent.ACTION_DOWN) getParent().requestDisallowInterceptTouchEvent(true);
            float x = e.getX(index), y = e.getY(index);
            if (!ModernHud.hideTouch(this)) {
                if (ModernHud.menuTap(this, x, y)) { releaseAll(); return true; }
                if (settings.contains(x, y)) { releaseAll(); showSettings(); return true; }
            }
            // While NativeInput.ready() is false, touches are consumed but produce no input.
            if (!NativeInput.ready()) return true;
            int component = hit(x, y);
            if (component >= 0) {
                ControlLayout.Definition d = ControlLayout.DEFINITIONS[component];
                if (d.stick()) {
                    int group = d.action == ControlLayout.LEFT_STICK ? 0 : 1;
                    // A stick already owned ignores the new touch. That pointer is not put in
                    // contacts, so its later moves and lift do nothing.
                    if (stickOwner[group] >= 0) return true;
                    stickOwner[group] = id; contacts.put(id, component); updateStick(component, x, y);
                } else { ModernHud.touchFeedback(this); contacts.put(id, component); pad.press(id, d.action); }
            } else if (mousePointer < 0) {
                // Only one pointer drives the mouse at a time; a touch off every control is
                // ignored while another pointer drives it.
                mousePointer = id; mouseButton = rightNext ? 1 : 0; rightNext = false;
                movePointer(x, y); ModernHud.mouse(mouseButton, true);
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            for (int i = 0; i < e.getPointerCount(); i++) {
                int pointer = e.getPointerId(i); Integer owner = contacts.get(pointer);
                if (owner != null) {
                    ControlLayout.Definition d = ControlLayout.DEFINITIONS[owner];
                    if (d.stick()) updateStick(owner, e.getX(i), e.getY(i));
                    else if (d.dpad()) {
                        int directional = hit(e.getX(i), e.getY(i));
                        if (directional >= 0 && ControlLayout.DEFINITIONS[directional].dpad())
                            pad.press(pointer, ControlLayout.DEFINITIONS[directional].action);
                        else pad.release(pointer);
                    }
                } else if (pointer == mousePointer) movePointer(e.getX(i), e.getY(i));
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            Integer owner = contacts.remove(id);
            if (owner != null) { ControlLayout.Definition d = ControlLayout.DEFINITIONS[owner];
                if (d.stick()) {
                    int group = d.action == ControlLayout.LEFT_STICK ? 0 : 1;
                    // Centres the knob target and sends the stick's pair at rest through PadState.
                    stickOwner[group] = -1; target[group*2] = target[group*2+1] = 0;
                    pad.stick(group*2, 0, 0, ModernHud.activeLayout(layout).deadZone);
                } else pad.release(id);
            }
            // The final position is sent before the button-up so the release lands where the
            // finger lifted.
            if (id == mousePointer) { movePointer(e.getX(index), e.getY(index)); ModernHud.mouse(mouseButton, false); mousePointer = -1; }
            // Fires only on the last finger up, so one click is reported per gesture.
            if (action == MotionEvent.ACTION_UP) performClick();
        } else if (action == MotionEvent.ACTION_CANCEL) releaseAll();
        invalidate(); return true;
    }

    private void updateStick(int component, float x, float y) {
        RectF r = ModernHud.activeLayout(layout).bounds(component, getWidth(), getHeight());
        // Offsets are divided by 36% of the rect size: in a 200-px-wide rect, 72 px right of
        // centre gives dx = 1. Longer vectors are scaled back onto the unit circle.
        float dx = (x - r.centerX()) / Math.max(1f, r.width() * .36f);
        float dy = (y - r.centerY()) / Math.max(1f, r.height() * .36f);
        float length = (float) Math.hypot(dx, dy);
        if (length > 1) { dx /= length; dy /= length; }
        // Axes 0-1 belong to the left stick and 2-3 to the other.
        int base = ControlLayout.DEFINITIONS[component].action == ControlLayout.LEFT_STICK ? 0 : 2;
        target[base] = dx; target[base+1] = dy;
        pad.stick(base, dx, dy, ModernHud.activeLayout(layout).deadZone);
    }

    public void releaseAll() {
        // pad.reset() sends releases and resting axes; visual is not cleared and eases back to
        // zero in onDraw.
        ModernHud.cancelMouse(); pad.reset(); contacts.clear(); Arrays.fill(stickOwner, -1); Arrays.fill(target, 0f);
        if (mousePointer >= 0) ModernHud.cancelMouse();
        mousePointer = -1; invalidate();
    }

    private void showSettings() {
        // Item 0 opens ControlsActivity, 1 sets rightNext, 2 calls Diagnostics.share and any other
        // index finishes the activity; the negative button only closes the dialog.
        new AlertDialog.Builder(activity).setTitle("Controles").setItems(new String[]{
                "Personalizar controles", "Clic derecho en el siguiente toque", "Compartir registro", "Volver al inicio"
        }, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                if (which == 0) activity.startActivity(new Intent(activity, ControlsActivity.class));
                else if (which == 1) rightNext = true; else if (which == 2) Diagnostics.share(activity); else activity.finish();
            }
        }).setNegativeButton("Seguir jugando", null).show();
    }
    @Override public boolean performClick() { super.performClick(); return true; }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        ModernHud.windowFocus(this, hasFocus); super.onWindowFocusChanged(hasFocus);
        // Losing focus drops input and pauses the controller bridge; regaining it reloads the
        // layout through ControlLayout.load.
        if (!hasFocus) { releaseAll(); ControllerBridge.pause(); }
        else { layout = ControlLayout.load(activity); invalidate(); }
    }
    @Override protected void onDetachedFromWindow() {
        // Clears the static instance only if it still points here, so an older overlay detaching
        // after a newer install leaves the newer one in place.
        ModernHud.detachHud(this); releaseAll(); if (instance == this) instance = null;
        super.onDetachedFromWindow();
    }

    private void movePointer(float x, float y) {
        if (gameSurface == null) gameSurface = findSurface(activity.findViewById(android.R.id.content));
        ModernHud.moveScreen(this, gameSurface, x, y);
    }
    @Override public boolean onGenericMotionEvent(MotionEvent e) {
        // As in onTouchEvent, ModernHud.desktopMouse gets the event first and a true result
        // consumes it.
        if (ModernHud.desktopMouse(e)) return true;
        return super.onGenericMotionEvent(e);
    }
    @Override public boolean onHoverEvent(MotionEvent e) {
        if (ModernHud.desktopMouse(e)) return true;
        return super.onHoverEvent(e);
    }
}
