/*
 * Connects an on-screen touch overlay to the running game and builds a settings UI around it.
 * Physical keyboard and mouse events are caught by wrapping the activity's Window.Callback and
 * passed to NativeInput. Pad and touch use decide whether the touch HUD is hidden. A per-overlay
 * watcher sizes the game's GLSurfaceView, requests a display frame rate and shows a small
 * FPS/state/API monitor. The same class provides the touch-layout editor and replaces a launcher
 * screen with tabbed pages, including save import, export and restore through the system document
 * picker. Most state is static and is shared by these paths. Runnables posted through H run on the
 * main looper, and attachHud must run before the desktop input paths do anything; detachHud undoes
 * it.
 */
package com.valsavio.test;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class ModernHud {
    /**
     * Name of the one private SharedPreferences file that prefs() opens. Every setting key read or
     * written anywhere in this class lives in this file, so the settings pages and the runtime
     * code meet only through these keys.
     */
    private static final String PREF = "zero_modern_hud";
    private static final int BG = 0xff101510;
    private static final int PANEL = 0xff263129;
    private static final int TEXT = 0xffe9eadf;
    private static final int MUTED = 0xffaeb9aa;
    private static final int ACCENT = 0xffd6ba65;
    /**
     * Multiplier applied to every control's own opacity in alpha(). It is loaded by prepare() and
     * replaced when the editor saves, so a change made in the editor reaches the HUD without a
     * reload.
     */
    private static float globalOpacity = 1f;
    /**
     * Last known game viewport size, persisted as "width"/"height" by viewport(). Only its aspect
     * ratio is used here: Preview letterboxes the editing frame with it. For example, 1536/716 is
     * about 2.15, so a 1000-pixel-wide preview gets a frame about 466 pixels tall.
     */
    private static int viewportW = 1536;
    private static int viewportH = 716;
    /**
     * Handler bound to the main looper. The hold timer, the delayed redraws, the monitor tick, the
     * delayed touchpad button release and the results of GL-thread work are all posted here, so
     * the static fields they touch are changed on the main thread.
     */
    private static final Handler H = new Handler(Looper.getMainLooper());
    /**
     * Overlay registered by the last attachHud. desktopKey and desktopMouse return false while it
     * is empty. It is held weakly, so a discarded overlay is not kept alive by this static field.
     */
    private static WeakReference<View> desktopOverlay = new WeakReference<>(null);
    /**
     * Key codes whose press has been sent to NativeInput and not yet released. Set membership
     * drops auto-repeat presses, and releaseDesktop walks the set so that no key stays held after
     * a focus loss or a detach.
     */
    private static final Set<Integer> desktopKeys = new HashSet<>();
    /**
     * Mouse buttons last reported to native code as a bit mask: bit 1 is button 0 (primary), bit 2
     * is button 1 (secondary). desktopMouse compares against it so that only changes are sent.
     */
    private static int desktopButtons = 0;
    /**
     * pointerX/pointerY keep the last position given to move(), which the menu-mode hold logic
     * measures drag distance from. relativeX/relativeY are the virtual cursor in overlay
     * coordinates while the pointer is captured.
     */
    private static float pointerX, pointerY, relativeX, relativeY;
    /**
     * When false, the next captured mouse event recenters the virtual cursor on the game surface.
     * It is cleared whenever capture ends or focus is lost, so a new capture never starts from a
     * stale spot.
     */
    private static boolean relativeInitialized = false;
    /**
     * The window whose callback was replaced and the callback that was there before, kept so
     * removeMouseDispatch can put it back.
     */
    private static Window mouseWindow;
    private static Window.Callback originalMouseCallback, mouseCallback;
    private static MouseCursor mouseCursor;

    /**
     * Pointer capture needs API 26, so relative mode is reported off on older devices even if the
     * preference is set.
     */
    private static boolean relativeMouse(Context context) {
        return Build.VERSION.SDK_INT >= 26 &&
            prefs(context).getBoolean("mouse_relative", false);
    }
    /**
     * Sensitivity is stored as a percentage, clamped to 25..300 and divided by 100. For example,
     * 150 gives a gain of 1.5, and a stored 10 is raised to 25, giving 0.25.
     */
    private static float mouseGain(Context context) {
        return clamp(prefs(context).getInt("mouse_sensitivity", 100), 25, 300)
            / 100f;
    }
    // Wraps the window callback so physical keyboard and mouse events reach the game first.
    private static void installMouseDispatch(View view) {
        // Only an Activity has a Window to wrap. For any other context nothing is installed, and
        // desktop input then depends on other callers of desktopKey/desktopMouse.
        if (!(view.getContext() instanceof Activity)) return;
        Window window = ((Activity) view.getContext()).getWindow();
        Window.Callback delegate = window.getCallback();
        if (delegate == null) return;
        // The dynamic proxy implements every Window.Callback method. Only dispatchKeyEvent,
        // dispatchGenericMotionEvent and dispatchTouchEvent with one argument of the expected type
        // are inspected; every other call, and every event the desktop path declines, is forwarded
        // unchanged to the previous callback.
        Window.Callback proxy = (Window.Callback) Proxy.newProxyInstance(
            Window.Callback.class.getClassLoader(),
            new Class<?>[] {Window.Callback.class}, (p, method, args) -> {
                String name = method.getName();
                if ("dispatchKeyEvent".equals(name)
                    && args != null && args.length == 1
                    && args[0] instanceof KeyEvent) {
                    KeyEvent event = (KeyEvent) args[0];
                    // The HUD watcher sees each key before the desktop path can consume it. This
                    // way a pad press still hides the touch HUD, and a keyboard press never
                    // escapes the watcher's pad check.
                    HudWatch watch = hudWatches.get(view);
                    if (watch != null) watch.keyInput(event);
                    // Returning true without forwarding keeps a key that was sent to native input
                    // away from the activity's views, so it is not handled twice.
                    if (desktopKey(event)) return true;
                }
                if (("dispatchGenericMotionEvent"
                    .equals(name) || "dispatchTouchEvent".equals(name))
                    && args != null && args.length == 1
                    && args[0] instanceof MotionEvent) {
                    MotionEvent event = (MotionEvent) args[0];
                    HudWatch watch = hudWatches.get(view);
                    if (watch != null) watch.motionInput(event);
                    if (desktopMouse(event)) return true;
                }
                // Unwrapping InvocationTargetException rethrows the delegate's own exception
                // instead of the reflection wrapper, so callers of the window callback see the
                // same failures as without the proxy.
                try { return method.invoke(delegate, args); }
                catch (InvocationTargetException e) { throw e.getCause(); }
            });
        // Both the previous callback and the proxy are remembered. Removal can then check that the
        // proxy is still the installed callback before restoring.
        originalMouseCallback = delegate; mouseCallback = proxy;
        mouseWindow = window; window.setCallback(proxy);
        // While pointer capture is active, mouse events go to the captured-pointer listener
        // instead of the window callback, so on API 26+ that listener is routed into desktopMouse
        // as well.
        if (Build.VERSION.SDK_INT >= 26) {
            view.setOnCapturedPointerListener(
                (unused, event) -> desktopMouse(event));
        }
    }
    /**
     * Undoes installMouseDispatch. It releases capture and the listener, then restores the window
     * callback, removes the software cursor and resets the relative cursor so a later attach
     * starts fresh.
     */
    private static void removeMouseDispatch(View view) {
        if (Build.VERSION.SDK_INT >= 26) {
            if (view.hasPointerCapture()) view.releasePointerCapture();
            view.setOnCapturedPointerListener(null);
        }
        // The callback is restored only if the proxy is still the installed one. If something
        // wrapped the window after it, that newer callback is left in place rather than being
        // dropped.
        if (mouseWindow != null
            && mouseWindow.getCallback() == mouseCallback) {
            mouseWindow.setCallback(originalMouseCallback);
        }
        mouseWindow = null; originalMouseCallback = null;
        mouseCallback = null;
        if (mouseCursor != null
            && mouseCursor.getParent() instanceof ViewGroup) {
            ((ViewGroup) mouseCursor.getParent()).removeView(mouseCursor);
        }
        mouseCursor = null;
        relativeInitialized = false;
    }
    /**
     * Draws a software cursor in captured mode. It needs the overlay's parent to be a FrameLayout;
     * otherwise nothing is shown. The cursor view is created once as a full-size sibling and
     * reused by later calls.
     */
    private static void showRelativeCursor(View view, float x, float y) {
        if (!(view.getParent() instanceof FrameLayout)) return;
        FrameLayout parent = (FrameLayout) view.getParent();
        if (mouseCursor == null) {
            mouseCursor = new MouseCursor(view.getContext());
            parent.addView(mouseCursor, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        // The cursor view fills the parent, so overlay coordinates are shifted by the overlay's
        // own left/top offset inside that parent.
        mouseCursor.x = x + view.getLeft();
        mouseCursor.y = y + view.getTop();
        mouseCursor.setVisibility(View.VISIBLE);
        mouseCursor.invalidate();
    }
    private static void hideRelativeCursor() {
        if (mouseCursor != null) mouseCursor.setVisibility(View.GONE);
    }

    /**
     * Desktop keyboard/mouse forwarding defaults to on when the preference has never been written.
     */
    private static boolean desktopEnabled(Context context) {
        return prefs(context).getBoolean("desktop_input", true);
    }

    /**
     * Returns true when the key is consumed for native input. It needs a registered overlay with
     * desktop input on, a non-virtual alphabetic keyboard, and a key that is not a gamepad button
     * or a back/home/power/volume key; those fall through to normal handling.
     */
    public static boolean desktopKey(KeyEvent event) {
        View view = desktopOverlay.get();
        InputDevice device = event.getDevice();
        if (view == null || !desktopEnabled(view.getContext())
                || device == null || device.isVirtual()
                || !event.isFromSource(InputDevice.SOURCE_KEYBOARD)) return false;
        // Keyboards of other types, such as numeric pads, are left to normal handling.
        if (device.getKeyboardType() != InputDevice.KEYBOARD_TYPE_ALPHABETIC) return false;
        int key = event.getKeyCode();
        // System keys and gamepad buttons are never forwarded here. The platform keeps Back, Home,
        // Power and volume, and pad buttons take their own route.
        if (KeyEvent.isGamepadButton(key) || key == KeyEvent.KEYCODE_BACK
                || key == KeyEvent.KEYCODE_HOME || key == KeyEvent.KEYCODE_POWER
                || key == KeyEvent.KEYCODE_VOLUME_UP
                || key == KeyEvent.KEYCODE_VOLUME_DOWN
                || key == KeyEvent.KEYCODE_VOLUME_MUTE) return false;
        // Escape while the pointer is captured only ends capture. The release happens on the down
        // event, but both down and up are consumed, so the game never receives the Escape used to
        // leave capture.
        if (Build.VERSION.SDK_INT >= 26 && key == KeyEvent.KEYCODE_ESCAPE
                && view.hasPointerCapture()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                view.releasePointerCapture();
                releaseDesktopMouse(); hideRelativeCursor();
                relativeInitialized = false;
            }
            return true;
        }
        // If native input is not ready, the key is returned unhandled so the normal view hierarchy
        // still gets it.
        if (!NativeInput.ready()) return false;
        // Set.add returns false for a key already held, so auto-repeat downs are consumed without
        // being sent again. The native side gets exactly one press per physical press.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (desktopKeys.add(key)) NativeInput.key(key, true);
            return true;
        }
        // A release is sent only for a key whose press was sent. A key held before attach, or
        // before native input became ready, therefore produces no unmatched release.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (desktopKeys.remove(key)) NativeInput.key(key, false);
            return true;
        }
        return false;
    }

    /**
     * Returns true when the mouse event was turned into native pointer movement and buttons.
     * Devices matched by sony() are left unhandled here. Outside capture, only mouse-source events
     * are accepted.
     */
    public static boolean desktopMouse(MotionEvent event) {
        View view = desktopOverlay.get();
        InputDevice device = event.getDevice();
        if (view == null || !desktopEnabled(view.getContext()) || device == null
                || sony(device) || !NativeInput.ready()) return false;
        // Treated as captured when this view holds pointer capture or the event comes from the
        // relative-mouse source. Such events carry movement deltas rather than screen positions.
        boolean captured = Build.VERSION.SDK_INT >= 26 && (view.hasPointerCapture()
                || event.isFromSource(InputDevice.SOURCE_MOUSE_RELATIVE));
        // Non-mouse input such as touch or stylus returns false so the overlay's own touch
        // handling keeps it.
        if (!captured && !event.isFromSource(InputDevice.SOURCE_MOUSE)) return false;
        int action = event.getActionMasked();
        // Wheel events are not translated and go back to default handling.
        if (action == MotionEvent.ACTION_SCROLL) return false;
        // A cancelled gesture releases any held buttons so nothing stays pressed in the game.
        if (action == MotionEvent.ACTION_CANCEL) { releaseDesktopMouse(); return true; }
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP
                && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_HOVER_MOVE
                && action != MotionEvent.ACTION_HOVER_ENTER && action != MotionEvent.ACTION_HOVER_EXIT
                && action != MotionEvent.ACTION_BUTTON_PRESS && action != MotionEvent.ACTION_BUTTON_RELEASE) return false;
        // Without capture, leaving the window releases buttons. Under capture the exit is consumed
        // with no other effect.
        if (action == MotionEvent.ACTION_HOVER_EXIT) {
            if (!captured) releaseDesktopMouse();
            return true;
        }
        // The cursor is confined to the game surface, measured in overlay coordinates. For
        // example, with the overlay at screen (0,0) and a 1280x720 surface at (100,0), x is
        // limited to 100..1379 and y to 0..719.
        GLSurfaceView gl = findGameSurface(view.getRootView());
        if (gl == null) return false;
        int[] overlayLocation = new int[2], glLocation = new int[2];
        view.getLocationOnScreen(overlayLocation); gl.getLocationOnScreen(glLocation);
        float minX = glLocation[0] - overlayLocation[0], minY = glLocation[1] - overlayLocation[1];
        float maxX = minX + Math.max(0, gl.getWidth() - 1);
        float maxY = minY + Math.max(0, gl.getHeight() - 1);
        // Any touch-driven press or pending menu hold is dropped first, so touch and mouse never
        // hold native buttons at the same time.
        cancelMouse();
        if (captured) {
            // The first captured event after a reset places the virtual cursor at the centre of
            // the surface.
            if (!relativeInitialized) {
                relativeX = (minX + maxX) / 2f;
                relativeY = (minY + maxY) / 2f;
                relativeInitialized = true;
            }
            if (action == MotionEvent.ACTION_HOVER_MOVE
                    || action == MotionEvent.ACTION_MOVE) {
                // Captured events carry deltas, and batched samples are summed so no movement is
                // lost. For example, a current delta of 3 with historical deltas 2 and 1 gives dx
                // = 6; with a gain of 1.5 the cursor moves 9 pixels, then is clamped to the
                // surface.
                float dx = event.getX(), dy = event.getY();
                for (int i = 0; i < event.getHistorySize(); i++) {
                    dx += event.getHistoricalX(i); dy += event.getHistoricalY(i);
                }
                relativeX = clamp(relativeX + dx * mouseGain(view.getContext()),
                    minX, maxX);
                relativeY = clamp(relativeY + dy * mouseGain(view.getContext()),
                    minY, maxY);
            }
            // Button-only events still send the current cursor position, so the game sees the
            // click where the software cursor is drawn.
            moveScreen(view, gl, relativeX, relativeY);
            showRelativeCursor(view, relativeX, relativeY);
        } else {
            // In absolute mode the raw screen position is turned into overlay coordinates and
            // clamped to the surface. The relative cursor is seeded with it, so a later capture
            // starts where the system pointer was.
            float overlayX = clamp(event.getRawX() - overlayLocation[0], minX, maxX);
            float overlayY = clamp(event.getRawY() - overlayLocation[1], minY, maxY);
            relativeX = overlayX; relativeY = overlayY;
            relativeInitialized = true;
            hideRelativeCursor();
            // The system arrow is set again on each absolute event, since viewport() may have
            // hidden the pointer icon.
            view.setPointerIcon(PointerIcon.getSystemIcon(
                view.getContext(), PointerIcon.TYPE_ARROW));
            moveScreen(view, gl, overlayX, overlayY);
            // In relative mode, a primary click with a normal pointer starts capture. The view
            // must be focusable and take focus first, because capture is requested through the
            // focused view.
            if (relativeMouse(view.getContext())
                    && action == MotionEvent.ACTION_DOWN) {
                view.setFocusableInTouchMode(true);
                if (view.requestFocus()) view.requestPointerCapture();
            }
        }
        // Only the primary (1) and secondary (2) bits are kept. A DOWN that reports no buttons
        // counts as primary, and UP clears all. Only changed bits are sent: going from 1 to 3
        // sends one secondary press and nothing for primary.
        int buttons = event.getButtonState() & 3;
        if (action == MotionEvent.ACTION_DOWN && buttons == 0) buttons = 1;
        if (action == MotionEvent.ACTION_UP) buttons = 0;
        if ((desktopButtons & 1) != (buttons & 1)) NativeInput.mouse(0, (buttons & 1) != 0);
        if ((desktopButtons & 2) != (buttons & 2)) NativeInput.mouse(1, (buttons & 2) != 0);
        desktopButtons = buttons;
        return true;
    }

    /**
     * Sends a release for each button bit still set, then clears the mask. It is used on cancel,
     * on Escape from capture, and inside releaseDesktop.
     */
    private static void releaseDesktopMouse() {
        if ((desktopButtons & 1) != 0) NativeInput.mouse(0, false);
        if ((desktopButtons & 2) != 0) NativeInput.mouse(1, false);
        desktopButtons = 0;
    }

    /**
     * Sends a release for every key still recorded as held, then empties the set, and also
     * releases mouse buttons. It runs on focus loss and detach so nothing stays pressed in native
     * code.
     */
    private static void releaseDesktop() {
        for (int key : desktopKeys) NativeInput.key(key, false);
        desktopKeys.clear();
        releaseDesktopMouse();
    }

    /**
     * Builds a multi-line text: device maker and model, Android release, SoC (dedicated build
     * fields on API 31+, otherwise the hardware name), the GLES version reported by
     * ActivityManager, and the Vulkan version and level from declared system features.
     */
    private static String graphicsCapabilities(Context context) {
        FeatureInfo[] features = context.getPackageManager().getSystemAvailableFeatures();
        String vulkan = "", level = "";
        if (features != null) for (FeatureInfo feature : features) {
            if (PackageManager.FEATURE_VULKAN_HARDWARE_VERSION.equals(feature.name)) {
                int v = feature.version;
                // Splits the packed Vulkan version: major in bits 22 and up, minor in the next 10
                // bits, patch in the low 12. For example, 4206592 (1<<22 plus 3<<12) gives
                // "1.3.0".
                vulkan = (v >>> 22) + "." + ((v >>> 12) & 1023) + "." + (v & 4095);
            }
            if (PackageManager.FEATURE_VULKAN_HARDWARE_LEVEL.equals(feature.name))
                level = Integer.toString(feature.version);
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String gles = manager == null ? "?"
            : manager.getDeviceConfigurationInfo().getGlEsVersion();
        // The SoC fields exist only from API 31; older devices show Build.HARDWARE instead.
        String soc = Build.VERSION.SDK_INT >= 31
            ? Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL : Build.HARDWARE;
        return Build.MANUFACTURER + " " + Build.MODEL + "\nAndroid "
            + Build.VERSION.RELEASE + " · " + soc + "\nOpenGL ES: " + gles
            + "\nVulkan: " + (vulkan.isEmpty() ? tr(context, "No declarado", "Not declared") : vulkan)
            + (level.isEmpty() ? "" : " · level " + level);
    }

    /**
     * readEglFrame is native. Callers treat element 0 of the result as the surface's identity and
     * element 1 as a running frame count.
     */
    private static native long[] readEglFrame();
    private static boolean meterLoaded, meterUnavailable;
    /**
     * Loads the native library on first use. After any LinkageError or RuntimeException it marks
     * the meter unavailable, so every later call returns null at once. It is synchronized because
     * the static flags are reached from GL threads through queueEvent.
     */
    private static synchronized long[] frameSample() {
        if (meterUnavailable) return null;
        try {
            if (!meterLoaded) { System.loadLibrary("zs_frame_meter"); meterLoaded = true; }
            return readEglFrame();
        } catch (LinkageError | RuntimeException e) {
            meterUnavailable = true;
            Log.w("ZSRender", "EGL frame meter unavailable", e);
            return null;
        }
    }

    /**
     * Creates a temporary ES 2 context on an 8x8 pbuffer, binds it on the calling thread and reads
     * renderer, vendor and version. The caller runs it on a background thread. Any failure becomes
     * a text line instead of an exception.
     */
    private static String graphicsProbe(Context context) {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
        EGLSurface surface = EGL14.EGL_NO_SURFACE;
        boolean initialized = false;
        try {
            int[] version = new int[2];
            // eglInitialize writes the EGL major and minor versions into version[0] and
            // version[1].
            if (display == EGL14.EGL_NO_DISPLAY ||
                    !EGL14.eglInitialize(display, version, 0, version, 1))
                throw new IllegalStateException("eglInitialize");
            initialized = true;
            int[] attributes = {
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_NONE
            };
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // Only one config is requested. A zero count means nothing matched the attributes,
            // which is reported like a call failure.
            if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) ||
                    count[0] == 0) throw new IllegalStateException("eglChooseConfig");
            eglContext = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                    new int[] {EGL14.EGL_WIDTH, 8, EGL14.EGL_HEIGHT, 8, EGL14.EGL_NONE}, 0);
            // Failed context or surface creation and a failed bind all end in one exception, and
            // the catch adds eglGetError's code to the message.
            if (eglContext == EGL14.EGL_NO_CONTEXT || surface == EGL14.EGL_NO_SURFACE ||
                    !EGL14.eglMakeCurrent(display, surface, surface, eglContext))
                throw new IllegalStateException("eglMakeCurrent");
            String result = "GL_RENDERER: " + GLES20.glGetString(GLES20.GL_RENDERER) +
                    "\nGL_VENDOR: " + GLES20.glGetString(GLES20.GL_VENDOR) +
                    "\nGL_VERSION: " + GLES20.glGetString(GLES20.GL_VERSION);
            Log.i("ZSRender", "EGL test: " + result.replace('\n', ' '));
            return result;
        } catch (RuntimeException e) {
            // Failure text is the step name plus the last EGL error in hex, for example "EGL:
            // eglChooseConfig (0x3009)".
            return "EGL: " + e.getMessage() + " (0x" +
                Integer.toHexString(EGL14.eglGetError()) + ")";
        } finally {
            // Cleanup runs only if eglInitialize succeeded. It unbinds first, then destroys only
            // the objects that were created, and releases the thread's EGL state so the probe
            // thread holds no binding.
            if (initialized) {
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE,
                        EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                if (surface != EGL14.EGL_NO_SURFACE)
                    EGL14.eglDestroySurface(display, surface);
                if (eglContext != EGL14.EGL_NO_CONTEXT)
                    EGL14.eglDestroyContext(display, eglContext);
                EGL14.eglReleaseThread();
            }
        }
    }

    /**
     * The confirmation toast appears only when the clipboard service is available; otherwise
     * nothing is copied and nothing is shown.
     */
    private static void copyText(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager)
            context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
            Toast.makeText(context, tr(context, "Copiado", "Copied"),
                Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Paint shared through texturePaint(), with antialiasing and bitmap filtering on. Being
     * static, any change a caller makes to it affects every later user.
     */
    private static final Paint hudPaint = new Paint(Paint.ANTI_ALIAS_FLAG
            | Paint.FILTER_BITMAP_FLAG);
    /**
     * Watchers keyed by overlay view in weak maps, so dropping the view drops its map entry.
     */
    private static final WeakHashMap<View, HudWatch> hudWatches = new WeakHashMap<>();
    private static final WeakHashMap<View, ScreenWatch> screenWatches = new WeakHashMap<>();
    /**
     * In-memory copies of the feedback preferences. prepare() loads them, and the feedback page
     * writes hapticStrength and haptics directly so a choice takes effect at once.
     */
    private static boolean pressAnimations = true, haptics = true;
    private static int hapticStrength = 0;
    public static Paint texturePaint() { return hudPaint; }
    /**
     * Shrinks a pressed control by 3.5% of its size on each side. For example, 100x60 is inset by
     * 3.5 and 2.1, giving 93x55.8. When no shrink applies the same object is returned, so callers
     * must not modify it.
     */
    public static RectF pressedBounds(RectF r, boolean pressed) {
        if (!pressed || !pressAnimations) return r;
        RectF result = new RectF(r);
        result.inset(r.width() * .035f, r.height() * .035f);
        return result;
    }
    /**
     * Brightens a pressed control by 18%, capped at 1: 0.5 becomes 0.59 and 0.9 becomes 1.
     */
    public static float pressedAlpha(float alpha, boolean pressed) {
        return pressed && pressAnimations ? Math.min(1f, alpha * 1.18f) : alpha;
    }
    /**
     * Strength 0 maps to a clock tick, 1 to a virtual key, and any other value to a long press.
     */
    public static void touchFeedback(View view) {
        if (!haptics) return;
        view.performHapticFeedback(hapticStrength == 0 ? HapticFeedbackConstants.CLOCK_TICK
            : hapticStrength == 1 ? HapticFeedbackConstants.VIRTUAL_KEY
            : HapticFeedbackConstants.LONG_PRESS);
    }

    /**
     * Render height 0 means no fixed buffer size: the surface buffer follows its layout.
     */
    private static int renderHeight(Context context) {
        return prefs(context).getInt("render_height", 0);
    }
    /**
     * A high rate is used only when the experimental flag is on and the stored value is exactly 90
     * or 120. For example, 120 with the flag off gives 60, and 75 with the flag on also gives 60.
     */
    private static int refreshTarget(Context context) {
        int value = prefs(context).getInt("refresh_target", 60);
        return prefs(context).getBoolean("experimental_high_refresh", false)
            && (value == 90 || value == 120) ? value : 60;
    }
    /**
     * Target 0 clears the window's mode and rate preference. Otherwise it picks the supported mode
     * with the same physical resolution as the current one and the rate nearest the target; ties
     * keep the mode listed first. With 60 and 120 only, a target of 90 picks whichever is listed
     * first.
     */
    private static void applyRefresh(Activity activity, int target) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        Display display = activity.getWindowManager().getDefaultDisplay();
        if (target == 0) {
            params.preferredDisplayModeId = 0;
            params.preferredRefreshRate = 0f;
            window.setAttributes(params);
            return;
        }
        // Modes with another resolution are skipped, so a refresh request never changes screen
        // resolution.
        Display.Mode mode = display.getMode(), best = null;
        for (Display.Mode candidate : display.getSupportedModes()) {
            if (candidate.getPhysicalWidth() != mode.getPhysicalWidth()
                    || candidate.getPhysicalHeight() != mode.getPhysicalHeight()) continue;
            if (best == null || Math.abs(candidate.getRefreshRate() - target)
                    < Math.abs(best.getRefreshRate() - target)) best = candidate;
        }
        if (best != null) {
            params.preferredDisplayModeId = best.getModeId();
            params.preferredRefreshRate = best.getRefreshRate();
            window.setAttributes(params);
        }
    }
    /**
     * Returns -1 below API 29 or when the power service is missing; thermalName shows that as
     * unavailable.
     */
    private static int thermal(Context context) {
        if (Build.VERSION.SDK_INT < 29) return -1;
        PowerManager power = (PowerManager)
            context.getSystemService(Context.POWER_SERVICE);
        return power == null ? -1 : power.getCurrentThermalStatus();
    }
    /**
     * Groups the status: negative is unavailable, severe and above is high, moderate and above is
     * moderate, anything lower is normal.
     */
    private static String thermalName(Context context, int status) {
        if (status < 0) return tr(context, "No disponible", "Unavailable");
        if (status >= PowerManager.THERMAL_STATUS_SEVERE)
            return tr(context, "Alto", "High");
        if (status >= PowerManager.THERMAL_STATUS_MODERATE)
            return tr(context, "Moderado", "Moderate");
        return tr(context, "Normal", "Normal");
    }
    private static String screenMode(Context context) {
        return prefs(context).getString("screen_mode", "original");
    }

    /**
     * Makes the game window fullscreen. It sets the fullscreen flag, lets content use the cutout
     * area on API 28+, and hides the system bars: through the insets controller with
     * swipe-to-reveal on API 30+, or with the sticky immersive flags on older releases.
     */
    private static void immersive(Activity activity) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams params = window.getAttributes();
            // API 30+ uses the always cutout mode; API 28-29 use the short-edges mode.
            params.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= 30
                ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(params);
        }
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false);
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.systemBars());
            }
        } else {
            window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }

    // Derives a display name for the GL backend from the GL_RENDERER string.
    private static String graphicsBackend(String renderer) {
        if (renderer == null || renderer.trim().isEmpty()) return "";
        String lower = renderer.toLowerCase(Locale.ROOT);
        // Only renderers whose name contains "angle" are told apart: a renderer naming Vulkan
        // gives "Vulkan (ANGLE)", one naming OpenGL gives "OpenGL ES (ANGLE)". Every other
        // non-empty renderer is "OpenGL ES". An empty result is treated by callers as not yet
        // verified.
        if (lower.contains("angle")) {
            return lower.contains("vulkan") ? "Vulkan (ANGLE)"
                : lower.contains("opengl") ? "OpenGL ES (ANGLE)" : "ANGLE (backend ?)";
        }
        return "OpenGL ES";
    }

    /**
     * Detaching first means a repeated attach never leaves two listeners or two tick loops. The
     * first tick is posted to the view, and each tick then reposts itself on H every second while
     * the view stays attached.
     */
    public static void screenAttach(View view) {
        screenDetach(view);
        ScreenWatch watch = new ScreenWatch(view);
        screenWatches.put(view, watch);
        view.addOnLayoutChangeListener(watch);
        view.post(watch.tick);
    }
    /**
     * Removes the watcher, its layout listener and its tick, and removes the monitor text view
     * from the layout.
     */
    public static void screenDetach(View view) {
        ScreenWatch watch = screenWatches.remove(view);
        if (watch != null) {
            view.removeOnLayoutChangeListener(watch);
            watch.stop();
        }
    }

    // Converts overlay coordinates into the game surface's buffer coordinates.
    public static void moveScreen(View overlay, View target, float x, float y) {
        // Without a target surface the coordinates go to move() unchanged.
        if (target == null) { move(x, y); return; }
        int[] overlayLocation = new int[2], targetLocation = new int[2];
        overlay.getLocationOnScreen(overlayLocation);
        target.getLocationOnScreen(targetLocation);
        // Converts overlay coordinates into the target view's own pixels and clamps them inside
        // it, so a point on the letterbox area maps to the nearest edge.
        float localX = clamp(x + overlayLocation[0] - targetLocation[0], 0,
            Math.max(0, target.getWidth() - 1));
        float localY = clamp(y + overlayLocation[1] - targetLocation[1], 0,
            Math.max(0, target.getHeight() - 1));
        // When a SurfaceView's buffer differs from its view size, the point is scaled into buffer
        // pixels. For example, a 1920-wide view with a 1280-wide buffer maps x = 960 to 640.
        if (target instanceof SurfaceView) {
            Rect frame = ((SurfaceView) target).getHolder().getSurfaceFrame();
            if (frame.width() > 0 && frame.height() > 0
                    && target.getWidth() > 0 && target.getHeight() > 0) {
                localX = localX * frame.width() / target.getWidth();
                localY = localY * frame.height() / target.getHeight();
            }
        }
        move(localX, localY);
    }

    /**
     * True when any non-virtual input device reports the full gamepad or joystick source bits.
     * This is the same test HudWatch.padDevice uses.
     */
    private static boolean physicalPad() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device == null || device.isVirtual()) continue;
            int sources = device.getSources();
            if ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                    || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)
                return true;
        }
        return false;
    }

    /**
     * True only while a watcher exists for the view and has decided to hide the touch HUD.
     */
    public static boolean hideTouch(View view) {
        HudWatch watch = hudWatches.get(view);
        return watch != null && watch.hidden;
    }

    /**
     * Registers the view as the desktop overlay before the window callback is wrapped, so the
     * first forwarded event already finds it. Then it starts the pad watcher, the screen watcher
     * and mouse dispatch, in that order.
     */
    public static void attachHud(View view) {
        detachHud(view);
        desktopOverlay = new WeakReference<>(view);
        HudWatch watch = new HudWatch(view);
        hudWatches.put(view, watch);
        watch.start();
        screenAttach(view);
        installMouseDispatch(view);
    }

    /**
     * Desktop input is released and the window callback restored only when this view is the
     * registered overlay. Detaching some other view leaves them alone.
     */
    public static void detachHud(View view) {
        if (desktopOverlay.get() == view) {
            releaseDesktop();
            removeMouseDispatch(view);
            desktopOverlay.clear();
        }
        HudWatch watch = hudWatches.remove(view);
        if (watch != null) watch.stop();
        screenDetach(view);
    }

    /**
     * On focus loss it releases every held key and button, ends capture and clears touch tracking,
     * so nothing stays pressed while another window has input. On focus gain it re-checks the HUD,
     * forces the screen watcher to reapply everything, and schedules redraws.
     */
    public static void windowFocus(View view, boolean focused) {
        Log.i("ZSRender", "Game window focus=" + focused);
        if (!focused) {
            releaseDesktop();
            HudWatch watch = hudWatches.get(view);
            if (watch != null) watch.touchActive = false;
            if (Build.VERSION.SDK_INT >= 26 && view.hasPointerCapture())
                view.releasePointerCapture();
            hideRelativeCursor();
            relativeInitialized = false;
            return;
        }
        HudWatch watch = hudWatches.get(view);
        if (watch != null) watch.refresh();
        ScreenWatch screen = screenWatches.get(view);
        if (screen != null) {
            // Setting lastW and surfaceRefresh to -1 makes update() see a change, so layout,
            // buffer size and frame-rate request are applied again after focus returns.
            screen.lastW = -1;
            screen.surfaceRefresh = -1;
            screen.update();
        }
        // The delayed redraws hold the view weakly and each checks that it is still attached and
        // focused, so a view that has closed is not kept alive or redrawn.
        WeakReference<View> reference = new WeakReference<>(view);
        Runnable redraw = () -> {
            View current = reference.get();
            if (current != null && current.isAttachedToWindow() && current.hasWindowFocus()) {
                redrawSurface(current.getRootView());
                current.postInvalidateOnAnimation();
            }
        };
        // Redraws run at once and again after 150 ms and 500 ms, so a surface that is recreated
        // shortly after focus returns is redrawn too.
        H.post(redraw);
        H.postDelayed(redraw, 150L);
        H.postDelayed(redraw, 500L);
    }

    /**
     * Walks the tree depth first. The first GLSurfaceView met gets requestRender and its children
     * are not visited. Other SurfaceView and TextureView nodes are invalidated, and view groups
     * are searched.
     */
    private static void redrawSurface(View view) {
        if (view instanceof GLSurfaceView) {
            ((GLSurfaceView) view).requestRender();
            return;
        }
        if (view instanceof SurfaceView || view instanceof TextureView)
            view.postInvalidateOnAnimation();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                redrawSurface(group.getChildAt(i));
        }
    }

    /**
     * Decides whether the touch HUD is hidden. It hides only when a pad is connected, the last
     * input came from the pad, no finger is down, and "show_with_gamepad" is off. A touch-down
     * clears the pad flag, so touching the screen brings the HUD back.
     */
    private static final class HudWatch implements InputManager.InputDeviceListener {
        final WeakReference<View> view;
        final InputManager manager;
        boolean hidden, lastWasPad, registered, touchActive;

        HudWatch(View view) {
            this.view = new WeakReference<>(view);
            manager = (InputManager) view.getContext().getSystemService(Context.INPUT_SERVICE);
        }
        void start() {
            // Device callbacks are delivered on H, so refresh() always runs on the main thread.
            if (manager != null) { manager.registerInputDeviceListener(this, H); registered = true; }
            refresh();
        }
        void stop() {
            if (registered) { manager.unregisterInputDeviceListener(this); registered = false; }
        }
        void refresh() {
            View target = view.get();
            // Once the overlay has been collected the watcher stops listening, since there is
            // nothing left to hide or show.
            if (target == null) { stop(); return; }
            boolean present = ModernHud.physicalPad();
            // With no pad connected, pad use is forgotten, so unplugging the pad restores the HUD.
            if (!present) lastWasPad = false;
            boolean shouldHide = present && lastWasPad && !touchActive
                && !ModernHud.prefs(target.getContext())
                    .getBoolean("show_with_gamepad", false);
            // Nothing happens when the decision is unchanged, so repeated input does not
            // invalidate or log.
            if (hidden == shouldHide) return;
            hidden = shouldHide;
            // The overlay must be a TouchOverlay here, and releaseAll is called on it before the
            // HUD is hidden.
            if (shouldHide) ((TouchOverlay) target).releaseAll();
            target.invalidate();
            Log.i("ZSController", shouldHide
                ? "Physical controller used; touch HUD hidden" : "Touch HUD restored");
        }
        boolean padDevice(InputDevice device) {
            if (device == null || device.isVirtual()) return false;
            int sources = device.getSources();
            return (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
        }
        /**
         * Pad input is ignored while a finger is on the screen, so touch keeps the HUD visible.
         */
        void padUsed() {
            if (!touchActive) { lastWasPad = true; refresh(); }
        }
        /**
         * Only the first press of a non-repeating down from a pad device counts. D-pad keys count
         * even when the event source is not marked as gamepad.
         */
        void keyInput(KeyEvent event) {
            if (event.getAction() != KeyEvent.ACTION_DOWN
                || event.getRepeatCount() != 0 || !padDevice(event.getDevice())) return;
            int code = event.getKeyCode();
            if (event.isFromSource(InputDevice.SOURCE_GAMEPAD) || event.isFromSource(InputDevice.SOURCE_JOYSTICK)
                || KeyEvent.isGamepadButton(code) || code == KeyEvent.KEYCODE_DPAD_UP
                || code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_DPAD_LEFT
                || code == KeyEvent.KEYCODE_DPAD_RIGHT || code == KeyEvent.KEYCODE_DPAD_CENTER)
                padUsed();
        }
        /**
         * Touchscreen down and up/cancel set and clear touchActive; other touchscreen actions are
         * ignored. For pad devices, a touchpad down counts as pad use, and a joystick move counts
         * only when some axis is clearly away from rest.
         */
        void motionInput(MotionEvent event) {
            int action = event.getActionMasked();
            if (event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN)) {
                if (action == MotionEvent.ACTION_DOWN) {
                    touchActive = true; lastWasPad = false; refresh();
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    touchActive = false; refresh();
                }
                return;
            }
            InputDevice device = event.getDevice();
            if (!padDevice(device)) return;
            // A touch on the pad's own touchpad is pad use, not screen touch, so it can hide the
            // HUD.
            if (event.isFromSource(InputDevice.SOURCE_TOUCHPAD)
                    && action == MotionEvent.ACTION_DOWN) { padUsed(); return; }
            if (!event.isFromSource(InputDevice.SOURCE_JOYSTICK) || action != MotionEvent.ACTION_MOVE) return;
            int[] axes = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z,
                MotionEvent.AXIS_RZ, MotionEvent.AXIS_RX, MotionEvent.AXIS_RY,
                MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y,
                MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER,
                MotionEvent.AXIS_BRAKE, MotionEvent.AXIS_GAS};
            // Axes the device does not report are skipped, and any single axis past its threshold
            // is enough.
            for (int axis : axes) {
                InputDevice.MotionRange range = device.getMotionRange(axis, event.getSource());
                if (range == null) continue;
                // Triggers rest at their minimum, sticks and hats at zero.
                float rest = (axis == MotionEvent.AXIS_LTRIGGER || axis == MotionEvent.AXIS_RTRIGGER
                    || axis == MotionEvent.AXIS_BRAKE || axis == MotionEvent.AXIS_GAS)
                    ? range.getMin() : 0f;
                // Span is the largest distance from rest to either end, and the threshold is the
                // larger of the axis flat zone and 22% of the span. For a -1..1 stick with flat
                // 0.05 the threshold is 0.22, so 0.15 drift is ignored and 0.3 counts.
                float span = Math.max(Math.abs(range.getMax() - rest), Math.abs(range.getMin() - rest));
                if (Math.abs(event.getAxisValue(axis) - rest)
                        > Math.max(range.getFlat(), span * 0.22f)) { padUsed(); return; }
            }
        }
        /**
         * Connecting, removing or changing any device re-checks whether a pad is present.
         */
        @Override public void onInputDeviceAdded(int id) { refresh(); }
        @Override public void onInputDeviceRemoved(int id) { refresh(); }
        @Override public void onInputDeviceChanged(int id) { refresh(); }
    }

    /**
     * Full-size overlay view that never takes clicks, focus or accessibility. It draws the
     * captured-mode cursor at x, y as a dark 3dp ring under a light 1dp ring with a 1.5dp centre
     * dot.
     */
    private static final class MouseCursor extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float x, y;
        MouseCursor(Context context) {
            super(context);
            setClickable(false); setFocusable(false);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float radius = dp(getContext(), 7);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(getContext(), 3));
            paint.setColor(0xff111111);
            canvas.drawCircle(x, y, radius, paint);
            paint.setStrokeWidth(dp(getContext(), 1));
            paint.setColor(0xffe9f3e1);
            canvas.drawCircle(x, y, radius, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(x, y, dp(getContext(), 1.5f), paint);
        }
    }

    /**
     * One per overlay. It finds the game GLSurfaceView, remembers its first layout params, and on
     * every layout change or one-second tick reapplies screen mode, buffer size, refresh request,
     * GL probe and monitor. As the holder callback it resets per-surface state when the surface is
     * created, changed or destroyed.
     */
    private static final class ScreenWatch implements View.OnLayoutChangeListener, SurfaceHolder.Callback {
        final WeakReference<View> overlay;
        GLSurfaceView surface;
        ViewGroup.LayoutParams initial;
        /**
         * The last* fields record what update() last applied. While they match the current inputs,
         * layout work is skipped; -1 and "" mean nothing has been applied yet.
         */
        int initialW, initialH, initialGravity, lastW = -1, lastH = -1, lastHeight = -1, lastRefresh = -1;
        String lastMode = "";
        /**
         * samplePending and glProbePending allow one GL-thread request of each kind at a time.
         * thermalLimited keeps the heat cap on between ticks.
         */
        boolean samplePending, thermalLimited, glProbePending;
        TextView monitor;
        /**
         * The previous FPS sample: surface id, frame count and time. A time of 0 means no
         * baseline, so the next sample shows a dash. nextGlProbe is the earliest uptime for the
         * next GL probe.
         */
        long lastFrameSurface, lastFrameCount, lastFrameTime, nextGlProbe;
        int surfaceRefresh = -1;
        String fpsText = "— FPS", activeBackend = "";
        ScreenWatch(View view) { overlay = new WeakReference<>(view); }
        /**
         * The tick is removed from both H and the view, because the first run was posted on the
         * view and later runs on H.
         */
        void stop() {
            if (surface != null) surface.getHolder().removeCallback(this);
            H.removeCallbacks(tick);
            View v = overlay.get();
            if (v != null) v.removeCallbacks(tick);
            if (monitor != null && monitor.getParent() instanceof ViewGroup)
                ((ViewGroup) monitor.getParent()).removeView(monitor);
            monitor = null;
        }
        /**
         * The tick stops rescheduling itself once the overlay is collected or detached;
         * screenAttach starts it again.
         */
        private final Runnable tick = new Runnable() {
            @Override public void run() {
                View v = overlay.get();
                if (v != null && v.isAttachedToWindow()) {
                    update(); updateMonitor(v);
                    H.postDelayed(this, 1000);
                }
            }
        };
        /**
         * The monitor shows if any of the three toggles is on; the API line defaults on. With all
         * three off, the view is removed and the FPS baseline reset, so turning FPS back on does
         * not compute a rate across the gap.
         */
        void updateMonitor(View v) {
            boolean fps = prefs(v.getContext()).getBoolean("fps_monitor", false);
            boolean state = prefs(v.getContext()).getBoolean("performance_monitor", false);
            boolean api = prefs(v.getContext()).getBoolean("api_monitor", true);
            boolean active = fps || state || api;
            if (!active) {
                lastFrameTime = 0;
                if (monitor != null && monitor.getParent() instanceof ViewGroup)
                    ((ViewGroup) monitor.getParent()).removeView(monitor);
                monitor = null;
                return;
            }
            // Created once, centred at the top of the overlay's parent FrameLayout, 29dp down. If
            // the parent is not a FrameLayout no monitor appears.
            if (monitor == null && v.getParent() instanceof FrameLayout) {
                monitor = new TextView(v.getContext());
                monitor.setTextSize(10); monitor.setTextColor(TEXT);
                monitor.setBackgroundColor(0x990c100c);
                monitor.setPadding(7, 3, 7, 3); monitor.setClickable(false);
                FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                p.topMargin = dp(v.getContext(), 29);
                ((FrameLayout) v.getParent()).addView(monitor, p);
            }
            if (monitor == null || surface == null) return;
            // frameSample runs on the game's GL thread and the result is handled back on H.
            // samplePending stops a second request while one is in flight. The rate is frames per
            // second between two samples: 600 then 660 frames over 1.0e9 ns gives "60 FPS".
            if (fps && v.hasWindowFocus() && !samplePending) {
                samplePending = true; GLSurfaceView expectedSurface = surface;
                expectedSurface.queueEvent(() -> {
                    long[] sample = frameSample(); long timestamp = SystemClock.elapsedRealtimeNanos();
                    H.post(() -> {
                        samplePending = false; View current = overlay.get();
                        // The result is dropped if the game surface changed or the overlay lost
                        // its window or focus meanwhile, and the baseline is cleared so the next
                        // rate is not computed across the gap.
                        if (surface != expectedSurface || current == null
                                || !current.isAttachedToWindow() || !current.hasWindowFocus()) {
                            lastFrameTime = 0; return;
                        }
                        if (sample == null) {
                            fpsText = tr(current.getContext(), "FPS no disponible", "FPS unavailable");
                            lastFrameTime = 0; return;
                        }
                        // A rate is shown only against a baseline from the same surface with a
                        // count that did not go backwards and a later timestamp. Otherwise a dash
                        // is shown and this sample becomes the new baseline.
                        if (lastFrameTime > 0 && lastFrameSurface == sample[0]
                                && sample[1] >= lastFrameCount && timestamp > lastFrameTime) {
                            double rate = (sample[1] - lastFrameCount) * 1_000_000_000d
                                / (timestamp - lastFrameTime);
                            fpsText = String.format(Locale.ROOT, "%.0f FPS", rate);
                        } else fpsText = "— FPS";
                        lastFrameSurface = sample[0]; lastFrameCount = sample[1];
                        lastFrameTime = timestamp;
                    });
                });
            } else if (!fps || !v.hasWindowFocus()) { lastFrameTime = 0; fpsText = "— FPS"; }
            // The state line shows buffer size, display refresh rounded to whole Hz, and the
            // thermal label, joined by bars.
            Rect frame = surface.getHolder().getSurfaceFrame();
            Display display = v.getDisplay();
            String hz = display == null ? "?" : String.format(Locale.ROOT, "%.0f", display.getRefreshRate());
            String stateText = frame.width() + "×" + frame.height() + "  |  "
                + hz + " Hz  |  " + thermalName(v.getContext(), thermal(v.getContext()));
            ArrayList<String> parts = new ArrayList<>();
            if (fps) parts.add(fpsText);
            if (state) parts.add(stateText);
            if (api) parts.add(activeBackend.isEmpty()
                ? tr(v.getContext(), "API sin verificar", "API unverified") : activeBackend);
            monitor.setText(TextUtils.join("  |  ", parts));
        }

        /**
         * Asks the game surface for the target frame rate on API 30+ once it is valid. API 31+
         * uses the variant that allows switching even when the change is not seamless.
         */
        void applySurfaceRefresh() {
            View v = overlay.get();
            if (v == null || surface == null || Build.VERSION.SDK_INT < 30) return;
            Surface currentSurface = surface.getHolder().getSurface();
            if (currentSurface == null || !currentSurface.isValid()) return;
            int target = refreshTarget(v.getContext());
            // A request is sent only when the target differs from the last one that succeeded.
            // After a failure surfaceRefresh keeps its old value, so the next update tries again.
            if (surfaceRefresh == target) return;
            try {
                // The rate comes from refreshTarget, so it is always 60, 90 or 120.
                if (Build.VERSION.SDK_INT >= 31)
                    currentSurface.setFrameRate(target, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT,
                        Surface.CHANGE_FRAME_RATE_ALWAYS);
                else currentSurface.setFrameRate(target,
                    Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
                surfaceRefresh = target;
                Log.i("ZSRender", "Game surface refresh request=" + target + " Hz");
            } catch (RuntimeException e) {
                Log.w("ZSRender", "Surface refresh request failed", e);
            }
        }

        /**
         * At most one probe is in flight and new ones start at least 3 seconds apart. The GL
         * strings are read on the game's own GL thread, then the backend name and the raw strings
         * are stored on the main thread for the graphics settings page.
         */
        void logGameGL() {
            if (surface == null || glProbePending || SystemClock.uptimeMillis() < nextGlProbe
                    || !surface.getHolder().getSurface().isValid()) return;
            glProbePending = true; nextGlProbe = SystemClock.uptimeMillis() + 3000;
            GLSurfaceView expected = surface;
            expected.queueEvent(() -> {
                String vendor = GLES20.glGetString(GLES20.GL_VENDOR);
                String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
                String version = GLES20.glGetString(GLES20.GL_VERSION);
                H.post(() -> {
                    glProbePending = false; View current = overlay.get();
                    if (surface != expected || current == null || !current.isAttachedToWindow()
                            || !expected.getHolder().getSurface().isValid()
                            || renderer == null) return;
                    activeBackend = graphicsBackend(renderer);
                    prefs(current.getContext()).edit()
                        .putString("last_game_gl_renderer", renderer)
                        .putString("last_game_gl_backend", activeBackend)
                        .putString("last_game_gl_vendor", vendor == null ? "" : vendor)
                        .putString("last_game_gl_version", version == null ? "" : version)
                        .apply();
                });
                // This code after the post still runs on the GL thread, so the colour bit depths
                // come from the game's current context; they are only logged.
                if (renderer == null) return;
                int[] bits = new int[4];
                int[] names = {GLES20.GL_RED_BITS, GLES20.GL_GREEN_BITS,
                    GLES20.GL_BLUE_BITS, GLES20.GL_ALPHA_BITS};
                for (int i = 0; i < 4; i++)
                    GLES20.glGetIntegerv(names[i], bits, i);
                Log.i("ZSRender", "Game GL_VENDOR=" + vendor
                    + " GL_RENDERER=" + renderer + " GL_VERSION=" + version
                    + " RGBA bits=" + java.util.Arrays.toString(bits));
            });
        }

        /**
         * A new surface gets a fresh frame-rate request, since the previous request belonged to
         * the old surface.
         */
        @Override public void surfaceCreated(SurfaceHolder holder) {
            surfaceRefresh = -1; applySurfaceRefresh(); }
        @Override public void surfaceChanged(SurfaceHolder holder, int format,
                int width, int height) {
            // Besides the frame-rate request, a GL probe is scheduled 700 ms later, but only if
            // the same holder still has a valid surface by then.
            surfaceRefresh = -1; applySurfaceRefresh();
            View current = overlay.get();
            if (current != null) current.postDelayed(() -> {
                if (surface != null && surface.getHolder() == holder
                        && holder.getSurface().isValid()) logGameGL();
            }, 700);
        }
        /**
         * Clears per-surface state so a stale FPS baseline, backend name or probe schedule is not
         * carried to the next surface.
         */
        @Override public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceRefresh = -1; lastFrameTime = 0; fpsText = "— FPS";
            activeBackend = ""; glProbePending = false; nextGlProbe = 0;
        }

        /**
         * Main pass. Returns early while the overlay is detached, unmeasured or has no game
         * surface. Otherwise it works out the render height, sends the refresh request and GL
         * probe, and redoes layout only when size, mode, height or refresh changed.
         */
        void update() {
            View v = overlay.get();
            if (v == null || !v.isAttachedToWindow()) return;
            int fullW = v.getWidth(), fullH = v.getHeight();
            if (fullW <= 0 || fullH <= 0) return;
            String mode = screenMode(v.getContext());
            GLSurfaceView found = findGameSurface(v.getRootView());
            if (found == null) return;
            // On a new game surface the holder callback moves to it, per-surface state is reset,
            // and its first layout params are saved so "original" mode can restore them later.
            if (surface != found) {
                if (surface != null) surface.getHolder().removeCallback(this);
                surface = found; surfaceRefresh = -1; activeBackend = "";
                glProbePending = false; samplePending = false; nextGlProbe = 0;
                surface.getHolder().addCallback(this);
                // The same params object is later changed in place, so only the saved width,
                // height and gravity are used to restore.
                initial = found.getLayoutParams(); initialW = initial.width;
                initialH = initial.height;
                initialGravity = initial instanceof FrameLayout.LayoutParams
                    ? ((FrameLayout.LayoutParams) initial).gravity : 0;
                lastW = lastH = -1; lastMode = "";
            }
            Context context = v.getContext();
            int heightSetting = renderHeight(context);
            int refresh = refreshTarget(context);
            int thermalStatus = thermal(context);
            // With the thermal option on, the limit turns on at severe or above and turns off only
            // at light or below; the moderate band keeps the previous state. For example, severe
            // sets the limit, falling to moderate keeps it, and falling to light clears it.
            if (prefs(context).getBoolean("thermal_adaptive", false)) {
                if (thermalStatus >= PowerManager.THERMAL_STATUS_SEVERE) thermalLimited = true;
                else if (thermalStatus >= 0 && thermalStatus <= PowerManager.THERMAL_STATUS_LIGHT)
                    thermalLimited = false;
            } else thermalLimited = false;
            // The thermal limit caps height at 720: a setting of 0 becomes 720, 1080 becomes 720,
            // and 540 stays 540.
            int height = thermalLimited
                ? (heightSetting == 0 ? 720 : Math.min(heightSetting, 720))
                : heightSetting;
            applySurfaceRefresh();
            // A probe is requested while the backend is unknown, or once 12 s have passed after
            // the last probe's 3 s wait, which is about every 15 s.
            if (activeBackend.isEmpty() || SystemClock.uptimeMillis()
                    >= nextGlProbe + 12000) logGameGL();
            // Unchanged inputs skip all layout work, but the refresh request and GL probe above
            // still run on every tick.
            if (lastW == fullW && lastH == fullH && lastMode.equals(mode)
                    && lastHeight == height && lastRefresh == refresh) return;
            if (v.getContext() instanceof Activity)
                applyRefresh((Activity) v.getContext(), refresh);
            lastHeight = height; lastRefresh = refresh;
            String oldMode = lastMode;
            lastW = fullW; lastH = fullH; lastMode = mode;
            // On the first pass in "original" mode with no render height the surface is not
            // touched at all, with no immersive change and no layout or buffer change.
            if ("original".equals(mode) && oldMode.isEmpty() && height == 0) return;
            if (v.getContext() instanceof Activity && !"original".equals(mode))
                immersive((Activity) v.getContext());
            ViewGroup.LayoutParams p = surface.getLayoutParams();
            // "original" restores the first width, height and gravity. With a height, the buffer
            // keeps the surface's aspect ratio: a 1600x900 surface with height 720 gets 1280x720.
            // An unmeasured surface uses the overlay height and a 16:9 width.
            if ("original".equals(mode)) {
                p.width = initialW; p.height = initialH;
                if (p instanceof FrameLayout.LayoutParams)
                    ((FrameLayout.LayoutParams) p).gravity = initialGravity;
                if (height == 0) {
                    surface.getHolder().setSizeFromLayout();
                } else {
                    // A requested height above the current surface height is capped to it, so this
                    // mode never enlarges the buffer.
                    int sourceH = surface.getHeight() > 0 ? surface.getHeight() : fullH;
                    int sourceW = surface.getWidth() > 0 ? surface.getWidth()
                        : Math.round(sourceH * 16f / 9f);
                    int renderH = Math.min(sourceH, height);
                    int renderW = Math.max(16, Math.round(sourceW * (float) renderH
                        / Math.max(1, sourceH)));
                    surface.getHolder().setFixedSize(renderW, renderH);
                }
            } else {
                p.width = ViewGroup.LayoutParams.MATCH_PARENT; p.height = ViewGroup.LayoutParams.MATCH_PARENT;
                if (p instanceof FrameLayout.LayoutParams)
                    ((FrameLayout.LayoutParams) p).gravity = Gravity.CENTER;
                // "stretch" fills the overlay with a 16:9 buffer that the view then stretches. On
                // a 2400x1080 overlay with height 0 the buffer is 1920x1080; with height 720 it is
                // 1280x720.
                if ("stretch".equals(mode)) {
                    int reference = height == 0 ? fullH : Math.min(fullH, height);
                    int renderW = Math.max(16, Math.min(fullW,
                        Math.round(reference * 16f / 9f)));
                    int renderH = Math.max(9, Math.round(renderW * 9f / 16f));
                    surface.getHolder().setFixedSize(renderW, renderH);
                } else if (height == 0) {
                    surface.getHolder().setSizeFromLayout();
                } else {
                    // Any other mode with a height keeps the overlay's aspect ratio: 2400x1080
                    // with height 720 gives a 1600x720 buffer.
                    int renderH = Math.min(fullH, height);
                    int renderW = Math.max(16, Math.round(renderH * (float) fullW
                        / fullH));
                    surface.getHolder().setFixedSize(renderW, renderH);
                }
            }
            // The params object is set back on the surface so the layout change takes effect, and
            // a frame is requested at the new size.
            surface.setLayoutParams(p); surface.requestRender();
            Log.i("ZSRender", "Screen mode=" + mode
                + " overlay=" + fullW + "x" + fullH
                + " surface=" + surface.getWidth() + "x" + surface.getHeight());
        }


        /**
         * Any layout change of the overlay runs update(), which returns early when nothing
         * relevant changed.
         */
        @Override public void onLayoutChange(View v, int l, int t, int r, int b,
                int ol, int ot, int or, int ob) { update(); }
    }
    /**
     * Depth-first search in child order; the first GLSurfaceView found is treated as the game
     * surface.
     */
    private static GLSurfaceView findGameSurface(View view) {
        if (view instanceof GLSurfaceView) return (GLSurfaceView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                GLSurfaceView found = findGameSurface(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
    /**
     * Matches a device by one fixed vendor id or by either of two lowercased name fragments.
     * desktopMouse ignores matching devices and sonyTouch handles only them.
     */
    private static boolean sony(InputDevice device) {
        if (device == null) return false;
        String name = device.getName().toLowerCase(Locale.ROOT);
        return device.getVendorId() == 0x054c || name.contains("dualshock")
            || name.contains("dualsense");
    }
    /**
     * Turns a short tap on a Sony controller's touchpad into a button press,
     * chosen by absolute X position: left half = Select, right half = D-pad right.
     */
    private static int sonyTouchDevice = -1, sonyTouchAction = -1;
    private static float sonyStartX, sonyStartY;
    private static long sonyStartTime;
    private static boolean sonyMoved;
    /**
     * Tap limits: the finger may drift at most 0.15 of the normalized pad width or height, and
     * must lift within 650 ms of the down.
     */
    private static final float SONY_TAP_MAX_MOVEMENT = 0.15f;
    private static final long SONY_TAP_MAX_MS = 650L;
    /**
     * Consumes touchpad events from matching devices and turns a short, still, single-finger tap
     * into a press and release through ControllerBridge. Returns false for other devices, for a
     * pad with no usable X range, or for a touch well outside that range.
     */
    public static boolean sonyTouch(MotionEvent event) {
        InputDevice device = event.getDevice();
        if (!sony(device) || !event.isFromSource(
                InputDevice.SOURCE_TOUCHPAD)) return false;
        InputDevice.MotionRange xRange =
                device.getMotionRange(MotionEvent.AXIS_X, event.getSource());
        InputDevice.MotionRange yRange =
                device.getMotionRange(MotionEvent.AXIS_Y, event.getSource());
        if (xRange == null || xRange.getRange() <= 0) {
            Log.w("ZSController",
                    "Sony touchpad has no absolute X range");
            return false;
        }
        // Positions are normalized to 0..1 from the axis range. With a minimum of 0 and a range of
        // 1920, x = 480 gives 0.25, which is the left half, so the tap maps to Select. Without a Y
        // range, y is 0 and only X movement can cancel the tap.
        float x = (event.getX() - xRange.getMin()) / xRange.getRange();
        float y = yRange != null && yRange.getRange() > 0
                ? (event.getY() - yRange.getMin()) / yRange.getRange() : 0f;
        // A 5% margin either side allows for small readings past the reported range; anything
        // further out is not treated as a touchpad event.
        if (x < -0.05f || x > 1.05f) return false;
        int action = event.getActionMasked();
        // The press's key is fixed on the down by which half was touched, so sliding across the
        // middle does not change it.
        if (action == MotionEvent.ACTION_DOWN) {
            sonyTouchDevice = device.getId();
            sonyTouchAction = x < .5f ? KeyEvent.KEYCODE_BUTTON_SELECT
                    : KeyEvent.KEYCODE_DPAD_RIGHT;
            sonyStartX = x; sonyStartY = y;
            sonyStartTime = event.getEventTime();
            sonyMoved = false;
        } else if (sonyTouchDevice != device.getId()) {
            return true;
        } else if (action == MotionEvent.ACTION_MOVE) {
        if (Math.abs(x - sonyStartX) > SONY_TAP_MAX_MOVEMENT
                || Math.abs(y - sonyStartY) > SONY_TAP_MAX_MOVEMENT
                || event.getPointerCount() > 1) sonyMoved = true;
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            sonyMoved = true;
        } else if (action == MotionEvent.ACTION_UP) {
            // A tap sends a press now and a release 100 ms later on H.
            if (!sonyMoved
                    && event.getEventTime() - sonyStartTime < SONY_TAP_MAX_MS
                    && sonyTouchAction >= 0) {
                int keyCode = sonyTouchAction;
                ControllerBridge.button(keyCode, true);
                H.postDelayed(() -> ControllerBridge.button(keyCode, false),
                        100L);
                Log.i("ZSController",
                        "Sony touchpad absolute tap -> " + keyCode);
            }
            // Tracking resets on up and on cancel, so the next tap needs a fresh down.
            sonyTouchDevice = -1; sonyTouchAction = -1;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            sonyTouchDevice = -1; sonyTouchAction = -1;
        }
        return true;
    }
    /**
     * Touch-to-mouse state for menu mode. startX/startY hold the press position, pending marks a
     * left press not yet decided, dragging marks a press turned into a held left button, and
     * contextSent marks that HOLD already sent a right click.
     */
    private static float startX, startY;
    private static boolean pending, dragging, contextSent;
    // A long press in menu mode becomes a right click.
    private static final Runnable HOLD = new Runnable() { public void run() {
        // Fires only if the press is still undecided, meaning no drag and no release yet. It sends
        // a complete secondary click and clears pending, so the later release sends nothing.
        if (pending) {
            pending = false; contextSent = true;
            NativeInput.mouse(1, true); NativeInput.mouse(1, false);
        }
    } };
    /**
     * Toggled by menuTap. It makes activeLayout return the menu layout and makes a left press wait
     * to become a click, drag or secondary click.
     */
    private static boolean menuMode;
    /**
     * Button currently held down in native code because of touch input, or -1 for none;
     * cancelMouse and mouse(…, false) release it.
     */
    private static int actualButton = -1;

    /**
     * Every setting shares this one private preferences file.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
    /**
     * Copies stored settings into the static fields. Until it runs, the HUD uses the built-in
     * defaults and a menu layout read lazily by menuTap.
     */
    public static void prepare(Context c) {
        menuLayout = readMenu(c);
        globalOpacity = prefs(c).getFloat("opacity", 1f);
        pressAnimations = prefs(c).getBoolean("press_animations", true);
        haptics = prefs(c).getBoolean("haptics", true);
        hapticStrength = prefs(c).getInt("haptic_strength", 0);
        viewportW = prefs(c).getInt("width", 1536);
        viewportH = prefs(c).getInt("height", 716);
    }
    /**
     * Keeps and persists only positive sizes, so a zero-size layout pass does not overwrite the
     * stored ratio. The pointer icon is the arrow when desktop input is on and hidden otherwise.
     */
    public static void viewport(View view, int w, int h) {
        if (w > 0 && h > 0) {
            viewportW = w; viewportH = h;
            prefs(view.getContext()).edit()
                .putInt("width", w).putInt("height", h).apply();
        }
        // Hiding the system pointer leaves touch as the only visible input while desktop input is
        // off.
        view.setPointerIcon(PointerIcon.getSystemIcon(
            view.getContext(), desktopEnabled(view.getContext())
                ? PointerIcon.TYPE_ARROW : PointerIcon.TYPE_NULL));
    }
    /**
     * Converts dp to whole pixels: at density 2.75, 7dp is 19.25, rounded to 19.
     */
    private static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }
    /**
     * Ids 12-15 are the four directions; menuControl selects ids 0, 8, 12-15, 16 and 20 for menu
     * mode.
     */
    private static boolean direction(int i) { return i >= 12 && i <= 15; }
    private static boolean menuControl(int i) {
        return i == 0 || i == 8
            || direction(i) || i == 16
            || i == 20;
    }
    private static ControlLayout menuLayout;

    // Directions 13-15 share visibility, size and opacity with 12.
    private static void group(ControlLayout layout) {
        for (int i = 13; i <= 15; i++) {
            layout.items[i].visible = layout.items[12].visible;
            layout.items[i].size = layout.items[12].size;
            layout.items[i].opacity = layout.items[12].opacity;
        }
    }
    /**
     * Default menu layout. Only menu controls are visible; positions are fractions of the viewport
     * and sizes are scale factors. Directions 13-15 copy control 12 through group.
     */
    private static ControlLayout defaultMenu() {
        ControlLayout l = new ControlLayout();
        for (int i = 0; i < l.items.length; i++) l.items[i].visible = menuControl(i);
        place(l, 0, .09f, .79f, .72f);
        place(l, 12, .23f, .65f, 1.1f);
        place(l, 8, .91f, .76f, 1.12f);
        place(l, 16, .87f, .085f, .85f);
        place(l, 20, .96f, .085f, .85f);
        group(l);
        return l;
    }
    private static void place(ControlLayout l, int i, float x, float y, float s) {
        l.items[i].x = x; l.items[i].y = y; l.items[i].size = s;
    }

    /**
     * Starts from the defaults and replaces only menu controls whose definition id is in the
     * stored JSON, clamping each value. Any exception stops reading but keeps the overrides
     * already applied, so bad JSON falls back to defaults.
     */
    private static ControlLayout readMenu(Context c) {
        ControlLayout l = defaultMenu();
        try {
            JSONObject root = new JSONObject(prefs(c).getString("menu", "{}"));
            for (int i = 0; i < l.items.length; i++) {
                if (!menuControl(i)) continue;
                JSONObject o = root.optJSONObject(ControlLayout.DEFINITIONS[i].id);
                if (o == null) continue;
                ControlLayout.Placement p = l.items[i];
                p.x = clamp((float) o.optDouble("x", p.x), 0, 1);
                p.y = clamp((float) o.optDouble("y", p.y), 0, 1);
                p.size = clamp((float) o.optDouble("size", p.size), .6f, 1.8f);
                p.opacity = clamp((float) o.optDouble("alpha", p.opacity), .1f, 1f);
                p.visible = o.optBoolean("visible", p.visible);
            }
        } catch (Exception ignored) {}
        group(l);
        return l;
    }
    /**
     * Writes every control, not only menu controls, under keys x/y/size/alpha/visible. readMenu
     * reads back only the menu ones. The cached menuLayout is replaced so the HUD uses the saved
     * layout right away.
     */
    private static void saveMenu(Context c, ControlLayout l) {
        try {
            JSONObject root = new JSONObject();
            for (int i = 0; i < l.items.length; i++) {
                ControlLayout.Placement p = l.items[i];
                root.put(ControlLayout.DEFINITIONS[i].id, new JSONObject()
                    .put("x", p.x).put("y", p.y).put("size", p.size)
                    .put("alpha", p.opacity).put("visible", p.visible));
            }
            prefs(c).edit().putString("menu", root.toString()).apply();
            menuLayout = l;
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }
    /**
     * group runs on every call, so directions 13-15 follow control 12 even if a caller changed
     * them.
     */
    public static ControlLayout activeLayout(ControlLayout combat) {
        ControlLayout result = menuMode && menuLayout != null ? menuLayout : combat;
        group(result); return result;
    }
    /**
     * Control opacity times global opacity, clamped: 0.8 with a global 0.5 gives 0.4.
     */
    public static float alpha(float item) { return clamp(item * globalOpacity, 0, 1); }
    /**
     * If hi is below lo, lo is used as the upper bound too. For example, clamp(5, 0, -1) returns
     * 0, which keeps results sensible for a zero-width target.
     */
    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(v, Math.max(lo, hi)));
    }
    // Directions 13-15 are laid out in a cross below the anchor control 12.
    public static RectF bounds(ControlLayout layout, int id, float w, float h) {
        if (!direction(id)) return layout.rawBounds(id, w, h);
        RectF base = layout.rawBounds(12, w, h);
        // The cell size is the smaller of control 12's smaller side and a third of the smaller
        // screen side. The centre is clamped so the cross fits: 1.5 cells free at each side, half
        // a cell above and 2.5 cells below.
        float size = Math.min(Math.min(base.width(), base.height()),
            Math.min(w, h) / 3f), step = size;
        // For a 120-pixel cell at (200,300) on 1536x716: 12 stays at (200,300), 13 sits at
        // (200,540), 14 at (80,420) and 15 at (320,420).
        float cx = clamp(base.centerX(), step * 1.5f, w - step * 1.5f);
        float cy = clamp(base.centerY(), step * .5f, h - step * 2.5f);
        if (id == 13) cy += step * 2f;
        else if (id == 14) { cx -= step; cy += step; }
        else if (id == 15) { cx += step; cy += step; }
        return new RectF(cx - step / 2, cy - step / 2, cx + step / 2, cy + step / 2);
    }
    /**
     * The mode button is laid out for a 1536x716 reference and scaled by the smaller ratio. At
     * exactly that size it spans (625,9) to (729,49), left of centre.
     */
    private static RectF modeBounds(View v) {
        float s = Math.min(v.getWidth() / 1536f, v.getHeight() / 716f);
        return new RectF(v.getWidth() * .5f - 143 * s, 9 * s,
            v.getWidth() * .5f - 39 * s, 49 * s);
    }
    /**
     * The label is centred vertically by shifting the baseline by half of ascent plus descent.
     */
    public static void drawMode(View v, Canvas canvas) {
        RectF r = modeBounds(v); Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        p.setColor(0xc92a332a); canvas.drawRoundRect(r, 9, 9, p);
        p.setColor(ACCENT); p.setTextAlign(Paint.Align.CENTER);
        p.setTextSize(r.height() * .46f);
        canvas.drawText(menuMode ? tr(v.getContext(), "MENÚ", "MENU") : "HUD", r.centerX(),
            r.centerY() - (p.ascent() + p.descent()) / 2f, p);
    }
    /**
     * Returns true when the tap hit the mode button. Any held button is released before the mode
     * changes, so no press carries over between the two behaviours.
     */
    public static boolean menuTap(View v, float x, float y) {
        if (!modeBounds(v).contains(x, y)) return false;
        cancelMouse(); menuMode = !menuMode;
        if (menuLayout == null) menuLayout = readMenu(v.getContext());
        v.invalidate(); return true;
    }
    /**
     * Always forwards the position. In menu mode, moving more than 16 pixels from the press while
     * it is undecided turns it into a held left button for dragging and cancels the
     * secondary-click timer.
     */
    public static void move(float x, float y) {
        pointerX = x; pointerY = y; NativeInput.move(x, y);
        if (menuMode && pending && Math.hypot(x - startX, y - startY) > 16) {
            H.removeCallbacks(HOLD); pending = false; dragging = true;
            actualButton = 0; NativeInput.mouse(0, true);
        }
    }
    /**
     * In menu mode a left press only starts waiting: release before 450 ms and before a 16-pixel
     * move gives a quick left click, holding gives a secondary click, and moving gives a drag.
     * Other buttons, or any button outside menu mode, are pressed at once.
     */
    public static void mouse(int button, boolean down) {
        if (down) {
            cancelMouse(); contextSent = false;
            if (menuMode && button == 0) {
                startX = pointerX; startY = pointerY; pending = true;
                H.postDelayed(HOLD, 450);
            } else { actualButton = button; NativeInput.mouse(button, true); }
        } else {
            // On release, a press still undecided becomes a full click; otherwise only a button
            // actually held is released. After a secondary click nothing is sent.
            H.removeCallbacks(HOLD);
            if (pending) { pending = false; NativeInput.mouse(0, true); NativeInput.mouse(0, false); }
            else if (actualButton >= 0) NativeInput.mouse(actualButton, false);
            actualButton = -1; dragging = false; contextSent = false;
        }
    }

    /**
     * Drops any pending hold or drag and releases the button held for touch input. It runs before
     * any new press, on a mode change, and whenever desktop mouse input arrives.
     */
    public static void cancelMouse() {
        H.removeCallbacks(HOLD); pending = false; dragging = false; contextSent = false;
        if (actualButton >= 0) {
            NativeInput.mouse(actualButton, false);
            actualButton = -1;
        }
    }

    private static GradientDrawable bg(int color, float radius, Context c) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color); d.setCornerRadius(dp(c, radius)); return d;
    }
    private static GradientDrawable gradient(Context c) {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[] {0xff394638, 0xff223128, 0xff141d19});
        d.setCornerRadius(dp(c, 24));
        d.setStroke(dp(c, 1), 0xff4a5946); return d;
    }
    /**
     * The language defaults to "es", so texts are Spanish unless "en" was chosen.
     */
    private static boolean english(Context c) {
        return "en".equals(prefs(c).getString("language", "es"));
    }
    private static String tr(Context c, String es, String en) {
        return english(c) ? en : es;
    }
    /**
     * Only texts that exactly match a Spanish entry in the table are translated; anything else,
     * including text already chosen with tr, is returned unchanged.
     */
    private static String localized(Context c, String text) {
        if (!english(c)) return text;
        String[][] m = {
            {"Inicio", "Home"}, {"Controles", "Controls"}, {"Ajustes", "Settings"},
            {"Partidas", "Saves"}, {"Personalizar controles", "Customize controls"},
            {"Actualizar detección de mando", "Refresh controller detection"},
            {"Controles y ayuda", "Controls and help"},
            {"Compartir registro", "Share log"}, {"Herramientas", "Tools"},
            {"▶  Jugar", "▶  Play"}, {"Descargar", "Download"},
            {"Importar", "Import"}, {"Editor táctil · Combate", "Touch editor · Combat"},
            {"Editor táctil · Menús", "Touch editor · Menus"},
            {"Combate / Menús", "Combat / Menus"}, {"Guardar", "Save"},
            {"Cancelar", "Cancel"}, {"Control seleccionado", "Selected control"},
            {"Tamaño", "Size"}, {"Opacidad del botón", "Button opacity"},
            {"Opacidad global", "Global opacity"}, {"Visible", "Visible"},
            {"Restaurar control", "Reset control"}, {"Cruceta", "D-pad"},
            {"Guardar como base", "Save as default"},
            {"Restaurar base", "Reset to default"}
        };
        for (String[] p : m) if (p[0].equals(text)) return p[1];
        return text;
    }
    /**
     * Labels pass through localized, so fixed Spanish labels are translated here while text from
     * tr comes back unchanged.
     */
    private static TextView text(Context c, String s, float size, int color, boolean bold) {
        TextView t = new TextView(c); t.setText(localized(c, s));
        t.setTextSize(size); t.setTextColor(color); t.setGravity(Gravity.CENTER);
        if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return t;
    }
    private static Button button(Context c, String s, boolean accent) {
        Button b = new Button(c); b.setText(localized(c, s)); b.setAllCaps(false);
        b.setTextColor(accent ? BG : TEXT);
        b.setBackground(bg(accent ? ACCENT : 0xff354139, 14, c));
        b.setMinHeight(dp(c, 44)); return b;
    }
    private static LinearLayout column(Context c) {
        LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL); return l;
    }
    /**
     * A non-negative height is in dp. A negative one is passed on as a layout constant: -2 means
     * WRAP_CONTENT and -1 means MATCH_PARENT.
     */
    private static void add(LinearLayout parent, View child, int h, int margin) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            h >= 0 ? dp(parent.getContext(), h) : h);
        p.topMargin = dp(parent.getContext(), margin);
        parent.addView(child, p);
    }
    /**
     * Buttons share the row equally by weight. The 3-unit margins are raw pixels, not dp.
     */
    private static void rowButton(LinearLayout row, Button b) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        p.setMargins(3, 3, 3, 3); row.addView(b, p);
    }

    /**
     * A clickable labelled view from the activity's existing screen, kept so launcher buttons can
     * forward clicks to it.
     */
    private static final class Action {
        final String label; final View view;
        Action(String l, View v) { label = l; view = v; }
    }
    /**
     * Locks the activity to sensor landscape and fullscreen, loads settings with prepare so
     * opacity and viewport are current, then builds and shows the editor.
     */
    public static void editor(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        prepare(activity); new Editor(activity).show();
    }
    /**
     * Encodes all controls with the short keys s, a and v, which differ from saveMenu's keys. Only
     * applySnapshot reads this form. A JSON error gives "{}".
     */
    private static String snapshot(ControlLayout layout) {
        try {
            JSONObject root = new JSONObject();
            for (int i = 0; i < layout.items.length; i++) {
                ControlLayout.Placement p = layout.items[i];
                root.put(ControlLayout.DEFINITIONS[i].id, new JSONObject()
                    .put("x", p.x).put("y", p.y).put("s", p.size)
                    .put("a", p.opacity).put("v", p.visible));
            }
            return root.toString();
        } catch (JSONException e) { return "{}"; }
    }
    /**
     * Applies only the ids present, clamped to the same ranges as readMenu. Reading stops at the
     * first JSON error.
     */
    private static void applySnapshot(ControlLayout layout, String json) {
        try {
            JSONObject root = new JSONObject(json);
            for (int i = 0; i < layout.items.length; i++) {
                JSONObject o = root.optJSONObject(ControlLayout.DEFINITIONS[i].id);
                if (o == null) continue;
                ControlLayout.Placement p = layout.items[i];
                p.x = clamp((float) o.optDouble("x", p.x), 0, 1);
                p.y = clamp((float) o.optDouble("y", p.y), 0, 1);
                p.size = clamp((float) o.optDouble("s", p.size), .6f, 1.8f);
                p.opacity = clamp((float) o.optDouble("a", p.opacity), .1f, 1f);
                p.visible = o.optBoolean("v", p.visible);
            }
        } catch (JSONException ignored) {}
    }
    // Gathers the clickable labelled views of the original launcher screen.
    private static void collect(View view, List<Action> out) {
        // Buttons are TextViews, so any clickable, labelled button with a click listener is
        // collected. Blank labels are skipped so keyword search cannot match them.
        if (view instanceof TextView && view.isClickable() && view.hasOnClickListeners()) {
            String label = ((TextView) view).getText().toString().trim();
            if (!label.isEmpty()) out.add(new Action(label, view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
    /**
     * Actions are tried in list order and every key is tested against each label, so the earliest
     * matching action wins, not the earliest key.
     */
    private static Action find(List<Action> actions, String... keys) {
        for (Action action : actions) {
            String label = action.label.toLowerCase(Locale.ROOT);
            for (String key : keys) if (label.contains(key)) return action;
        }
        return null;
    }
    /**
     * Opens the controls screen by class name within this app.
     */
    private static void launchEditor(Activity activity) {
        activity.startActivity(new Intent().setClassName(activity,
            "com.valsavio.test.ControlsActivity"));
    }
    /**
     * Edits the combat and menu layouts plus global opacity in memory. selected is the control
     * being edited on the current tab. binding is true while sync pushes values into widgets, so
     * their listeners do not write back. Nothing is stored until Save.
     */
    private static final class Editor {
        final Activity activity; final ControlLayout combat; ControlLayout menus;
        float opacity; boolean editingMenu, binding; int selected = 0;
        Preview preview; SeekBar scale, local, master; CheckBox visible;
        TextView info, title;
        /**
         * Combat comes from ControlLayout.load, menus from preferences, and opacity starts from
         * the current global value.
         */
        Editor(Activity a) { activity = a; combat = ControlLayout.load(a);
            menus = readMenu(a); opacity = globalOpacity; group(combat); }
        ControlLayout layout() { return editingMenu ? menus : combat; }
        void show() {
            LinearLayout root = column(activity); root.setBackgroundColor(BG);
            root.setPadding(dp(activity, 10), dp(activity, 5), dp(activity, 10), dp(activity, 5));
            LinearLayout top = new LinearLayout(activity); top.setGravity(Gravity.CENTER_VERTICAL);
            title = text(activity, "Editor táctil · Combate", 16, TEXT, true);
            top.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            Button tabs = button(activity, "Combate / Menús", false),
                save = button(activity, "Guardar", true),
                cancel = button(activity, "Cancelar", false);
            top.addView(tabs); top.addView(save); top.addView(cancel); add(root, top, 48, 0);
            LinearLayout body = new LinearLayout(activity); body.setOrientation(LinearLayout.HORIZONTAL);
            preview = new Preview(activity, this); body.addView(preview, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            ScrollView scrollView = new ScrollView(activity); LinearLayout panel = column(activity);
            panel.setPadding(dp(activity, 8), 0, dp(activity, 8), 0);
            scrollView.addView(panel); body.addView(scrollView, new LinearLayout.LayoutParams(dp(activity, 220), LinearLayout.LayoutParams.MATCH_PARENT));
            root.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            info = text(activity, "Control seleccionado", 13, TEXT, true); add(panel, info, 32, 0);
            add(panel, text(activity, "Tamaño", 12, MUTED, false), 20, 0);
            scale = slider(panel, 120); add(panel, text(activity, "Opacidad del botón", 12, MUTED, false), 20, 0);
            local = slider(panel, 90); add(panel, text(activity, "Opacidad global", 12, MUTED, false), 20, 0);
            master = slider(panel, 95); visible = new CheckBox(activity);
            visible.setText(localized(activity, "Visible")); visible.setTextColor(TEXT);
            visible.setButtonTintList(ColorStateList.valueOf(ACCENT)); add(panel, visible, 38, 0);
            Button reset = button(activity, "Restaurar control", false); add(panel, reset, 40, 6);
            Button saveBase = button(activity, "Guardar como base", false),
                restoreBase = button(activity, "Restaurar base", false);
            add(panel, saveBase, 42, 6); add(panel, restoreBase, 42, 6);
            // Stores the current tab's layout as its base, in the short snapshot form under a
            // separate key per tab.
            saveBase.setOnClickListener(v -> {
                prefs(activity).edit().putString(editingMenu ? "base_menu" : "base_combat",
                    snapshot(layout())).apply();
                Toast.makeText(activity, tr(activity, "Distribución guardada como base", "Layout saved as default"),
                    Toast.LENGTH_SHORT).show();
            });
            // Without a stored base, a snapshot of the built-in layout is applied instead. Either
            // way values are copied into the layout being edited, so Preview and Save keep using
            // the same objects.
            restoreBase.setOnClickListener(v -> {
                String saved = prefs(activity).getString(editingMenu ? "base_menu" : "base_combat", "");
                ControlLayout target = layout();
                if (saved.isEmpty()) {
                    target = editingMenu ? defaultMenu() : new ControlLayout();
                    saved = snapshot(target); target = layout();
                }
                applySnapshot(target, saved); group(layout()); sync();
            });
            // All three sliders share one listener type, told apart by kind.
            scale.setOnSeekBarChangeListener(listener(0)); local.setOnSeekBarChangeListener(listener(1));
            master.setOnSeekBarChangeListener(listener(2));
            // Changes made by sync itself are ignored, because binding is true while it sets the
            // box.
            visible.setOnCheckedChangeListener((b, checked) -> {
                if (!binding) { layout().items[selected].visible = checked; group(layout()); preview.invalidate(); }
            });
            // Switching tabs selects control 0, which is a menu control, so the selection is
            // always editable on both tabs.
            tabs.setOnClickListener(v -> { editingMenu = !editingMenu; selected = 0;
                title.setText(localized(activity, editingMenu ? "Editor táctil · Menús" : "Editor táctil · Combate")); sync(); });
            // Regroups and saves both layouts, applies the new global opacity to the running HUD
            // and to preferences, then closes.
            save.setOnClickListener(v -> { group(combat); group(menus); combat.save(activity);
                saveMenu(activity, menus); globalOpacity = opacity;
                prefs(activity).edit().putFloat("opacity", opacity).apply(); activity.finish(); });
            cancel.setOnClickListener(v -> activity.finish());
            // In menu mode the control is reset from a fresh default menu layout; combat controls
            // are reset by the layout itself.
            reset.setOnClickListener(v -> {
                if (editingMenu) {
                    ControlLayout.Placement d = defaultMenu().items[selected], cur = menus.items[selected];
                    cur.x = d.x; cur.y = d.y; cur.size = d.size; cur.opacity = d.opacity; cur.visible = d.visible;
                } else combat.reset(selected);
                group(layout()); sync();
            });
            activity.setContentView(root); sync();
        }
        /**
         * Slider whose maximum matches the value ranges in the listener mapping.
         */
        SeekBar slider(LinearLayout parent, int max) {
            SeekBar b = new SeekBar(activity); b.setMax(max); b.setProgressTintList(ColorStateList.valueOf(ACCENT));
            b.setThumbTintList(ColorStateList.valueOf(ACCENT)); add(parent, b, 36, 0); return b;
        }
        SeekBar.OnSeekBarChangeListener listener(int kind) {
            return new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags change the layout. Progress maps back as follows: size
                    // is 0.6 + progress/100 (max 120, up to 1.8); button opacity is 0.1 +
                    // progress/100 (max 90, up to 1.0); global opacity is 0.05 + progress/100
                    // (max 95, up to 1.0).
                    if (binding || !fromUser) return;
                    ControlLayout.Placement it = layout().items[selected];
                    if (kind == 0) it.size = .6f + progress / 100f;
                    else if (kind == 1) it.opacity = .1f + progress / 100f;
                    else opacity = .05f + progress / 100f;
                    group(layout()); preview.invalidate();
                }
                public void onStartTrackingTouch(SeekBar seekBar) {}
                public void onStopTrackingTouch(SeekBar seekBar) {}
            };
        }
        /**
         * Pushes the selected control into the widgets using the reverse of the slider mapping: a
         * size of 1.1 sets progress 50 and an opacity of 0.72 sets 62. Control 12 is labelled as
         * the D-pad; others use their definition id in upper case.
         */
        void sync() {
            binding = true; ControlLayout.Placement it = layout().items[selected];
            info.setText(selected == 12 ? localized(activity, "Cruceta")
                : ControlLayout.DEFINITIONS[selected].id.toUpperCase(Locale.ROOT));
            scale.setProgress(Math.round((it.size - .6f) * 100));
            local.setProgress(Math.round((it.opacity - .1f) * 100));
            master.setProgress(Math.round((opacity - .05f) * 100)); visible.setChecked(it.visible);
            binding = false; preview.invalidate();
        }
    }
    /**
     * Scaled copy of the game viewport where controls are drawn and dragged. Positions are read
     * and written as fractions of the frame, so the result matches the HUD at any screen size.
     */
    private static final class Preview extends View {
        final Editor editor; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final PadPainter painter = new PadPainter(); RectF frame = new RectF();
        float lastX, lastY; boolean moving;
        Preview(Context c, Editor e) { super(c); editor = e; }
        // Control 12 is selected together with the directions laid out around it.
        RectF allBounds(ControlLayout l, int id, float w, float h) {
            RectF raw = ModernHud.bounds(l, id, w, h);
            // The selection and hit rectangle for 12 is widened by one width on each side and
            // extended two widths down, so the whole cross can be grabbed.
            if (id == 12) {
                float sideWidth = raw.width();
                raw.left -= sideWidth; raw.right += sideWidth;
                raw.bottom += sideWidth * 2f;
            }
            return raw;
        }
        /**
         * Letterboxes a frame with the viewport ratio. A 1000x600 view with ratio 2.145 gets a
         * 1000x466 frame starting 67 pixels down. A 10x6 grid is drawn, and hidden controls are
         * drawn at 0.17 alpha so they can still be picked.
         */
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas); canvas.drawColor(0xff0b100c);
            float ratio = ModernHud.viewportW / (float) Math.max(1, ModernHud.viewportH);
            float w = Math.min(getWidth(), getHeight() * ratio), h = w / ratio;
            frame.set((getWidth() - w) / 2f, (getHeight() - h) / 2f,
                (getWidth() + w) / 2f, (getHeight() + h) / 2f);
            canvas.save(); canvas.translate(frame.left, frame.top);
            paint.setColor(0xff202b23); canvas.drawRect(0, 0, w, h, paint);
            paint.setColor(0x194b7250);
            for (int i = 1; i < 10; i++) canvas.drawLine(w * i / 10f, 0, w * i / 10f, h, paint);
            for (int i = 1; i < 6; i++) canvas.drawLine(0, h * i / 6f, w, h * i / 6f, paint);
            ControlLayout l = editor.layout();
            for (int i = 0; i < l.items.length; i++) {
                // Directions 13-15 are not drawn or picked on their own; they move with control
                // 12.
                if (i >= 13 && i <= 15) continue;
                if (editor.editingMenu && !ModernHud.menuControl(i)) continue;
                ControlLayout.Placement it = l.items[i];
                RectF r = ModernHud.bounds(l, i, w, h);
                painter.control(canvas, ControlLayout.DEFINITIONS[i], r,
                    it.visible ? it.opacity * editor.opacity : .17f, false, 0, 0, true);
                if (i == editor.selected) {
                    paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2);
                    paint.setColor(ACCENT); canvas.drawRect(allBounds(l, i, w, h), paint);
                    paint.setStyle(Paint.Style.FILL);
                }
            }
            canvas.restore();
        }
        /**
         * A touch-down selects the control whose rectangle contains the point and whose centre is
         * nearest. Touches outside every control start no drag.
         */
        @Override public boolean onTouchEvent(MotionEvent e) {
            if (frame.width() <= 0 || frame.height() <= 0) return true;
            float x = e.getX() - frame.left, y = e.getY() - frame.top;
            float w = frame.width(), h = frame.height(); ControlLayout l = editor.layout();
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                int found = -1; float best = Float.MAX_VALUE;
                for (int i = 0; i < l.items.length; i++) {
                    if (i >= 13 && i <= 15) continue;
                    if (editor.editingMenu && !ModernHud.menuControl(i)) continue;
                    RectF r = allBounds(l, i, w, h);
                    if (r.contains(x, y)) {
                        float d = (float) Math.hypot(x - r.centerX(), y - r.centerY());
                        if (d < best) { best = d; found = i; }
                    }
                }
                moving = found >= 0;
                if (moving) { editor.selected = found; lastX = x; lastY = y; editor.sync(); }
                return true;
            }
            // The control is moved by the finger's change since the last event, and the new centre
            // is stored as a fraction clamped to 0..1.
            if (e.getActionMasked() == MotionEvent.ACTION_MOVE && moving) {
                ControlLayout.Placement it = l.items[editor.selected];
                RectF current = ModernHud.bounds(l, editor.selected, w, h);
                it.x = ModernHud.clamp((current.centerX() + x - lastX) / w, 0, 1);
                it.y = ModernHud.clamp((current.centerY() + y - lastY) / h, 0, 1);
                // Bounds are read again and the stored centre set to what is actually drawn. If
                // bounds clamps the control, the stored position follows it and does not drift
                // past the edge.
                RectF r = ModernHud.bounds(l, editor.selected, w, h);
                it.x = r.centerX() / w; it.y = r.centerY() / h;
                lastX = x; lastY = y; invalidate(); return true;
            }
            if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL)
                moving = false;
            return true;
        }
    }

    /**
     * A word-like save token: save, savegame, savedata, slot or partida, with an optional plural
     * s, after the start or a separator and before a separator, digit or the end.
     * "save_shared_1.dat" and "slot3.bin" match; "unsaved.txt" does not.
     */
    private static final java.util.regex.Pattern SAVE_NAME =
        java.util.regex.Pattern.compile(
            "(?i)(?:^|[_. -])(?:save(?:game|data)?s?|slots?|partidas?)(?:[_. -]|[0-9]|$)");
    /**
     * The exact slot file names save_shared_1.dat to save_shared_3.dat, in any case.
     */
    private static final java.util.regex.Pattern SHARED_SAVE = java.util.regex.Pattern
        .compile("(?i)save_shared_[1-3]\\.dat");
    /**
     * Slot names accepted for import, optionally with a "backup_<digits>_" prefix, such as
     * backup_12_save_shared_2.dat.
     */
    private static final java.util.regex.Pattern IMPORT_NAME = java.util.regex.Pattern
        .compile("(?i)(?:backup_[0-9]+_)?save_shared_[1-3]\\.dat");
    /**
     * Replaces the activity's screen with tabbed pages. The collected actions are kept so buttons
     * can call performClick on the matching views that are no longer shown. Each show() rebuilds
     * the whole content view.
     */
    private static final class Launcher {
        final Activity activity; final List<Action> actions; final Action play;
        LinearLayout root, page; ScrollView scroll;
        Launcher(Activity a, List<Action> actions, Action play) {
            activity = a; this.actions = actions; this.play = play;
        }
        /**
         * Missing actions add no button, so a page leaves out tools the existing screen did not
         * offer.
         */
        void addAction(String label, Action action) {
            if (action == null) return;
            Button b = button(activity, label, false); add(page, b, 48, 8);
            b.setOnClickListener(v -> action.view.performClick());
        }
        void item(String label, Runnable run) {
            Button b = button(activity, label, false); add(page, b, 52, 8);
            b.setOnClickListener(v -> run.run());
        }
        void heading(String label) { add(page, text(activity, label, 23, TEXT, true), 52, 0); }
        /**
         * Builds the page for one tab plus the bottom bar. The root is tagged so decorateLauncher
         * will not wrap it again.
         */
        void show(int tab) {
            activity.getWindow().getDecorView().setSystemUiVisibility(0);
            activity.getWindow().setStatusBarColor(BG);
            activity.getWindow().setNavigationBarColor(BG);
            if (Build.VERSION.SDK_INT >= 30)
                activity.getWindow().setDecorFitsSystemWindows(false);
            root = column(activity); root.setTag(LAUNCHER_TAG); root.setBackgroundColor(BG);
            int pad = dp(activity, 18);
            root.setPadding(pad, pad, pad, pad);
            // Padding follows system bars and, on API 30+, display cutouts, since the window draws
            // behind the bars on those releases.
            root.setOnApplyWindowInsetsListener((v, insets) -> {
                int left = insets.getSystemWindowInsetLeft();
                int top = insets.getSystemWindowInsetTop();
                int right = insets.getSystemWindowInsetRight();
                int bottom = insets.getSystemWindowInsetBottom();
                if (Build.VERSION.SDK_INT >= 30) {
                    Insets safe = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                    left = safe.left; top = safe.top; right = safe.right; bottom = safe.bottom;
                }
                v.setPadding(left + pad, top + pad, right + pad, bottom + pad);
                return insets;
            });
            scroll = new ScrollView(activity); scroll.setFillViewport(false);
            page = column(activity); scroll.addView(page);
            root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            // Tab 3, or any value other than 0-2, shows the logs page.
            if (tab == 0) home(); else if (tab == 1) controls();
            else if (tab == 2) settings(); else logs();
            LinearLayout nav = new LinearLayout(activity); nav.setGravity(Gravity.CENTER);
            nav.setBackground(bg(PANEL, 20, activity));
            // Labels are localized through the table; icons are fixed symbols.
            String[] names = {"Inicio", "Controles", "Ajustes", "Logs"};
            String[] icons = {"⌂", "⊕", "⚙", "≡"};
            for (int i = 0; i < 4; i++) {
                LinearLayout item = column(activity);
                item.setGravity(Gravity.CENTER); item.setPadding(0, dp(activity, 5), 0, dp(activity, 5));
                item.setBackground(bg(i == tab ? 0xff46523d : PANEL, 14, activity));
                TextView iconView = text(activity, icons[i], 21, i == tab ? ACCENT : MUTED, true);
                item.addView(iconView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 27)));
                TextView label = text(activity, names[i], 11, i == tab ? ACCENT : TEXT, false);
                label.setSingleLine(true);
                item.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 20)));
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(activity, 61), 1);
                p.setMargins(dp(activity, 2), dp(activity, 3), dp(activity, 2), dp(activity, 3));
                nav.addView(item, p);
                item.setContentDescription(localized(activity, names[i]));
                int target = i;
                item.setOnClickListener(v -> show(target));
            }
            add(root, nav, -2, 8); activity.setContentView(root);
            root.requestApplyInsets();
        }
        /**
         * Home tab. Play forwards to the existing play action found by decorateLauncher, and tool
         * buttons forward to matched actions when present.
         */
        void home() {
            LinearLayout hero = column(activity); int pad = dp(activity, 18);
            hero.setPadding(pad, pad, pad, pad); hero.setBackground(gradient(activity));
            add(page, hero, -2, 0);
            add(hero, text(activity, "ZERO SIEVERT", 32, ACCENT, true), 65, 0);
            add(hero, text(activity, "Experimental · 2.7", 14, MUTED, false), 30, 0);
            String version = "";
            try {
                version = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
            } catch (Exception ignored) {}
            TextView versionLabel = text(activity,
                tr(activity, "Versión de la aplicación  ", "App version  ") + version,
                14, TEXT, false);
            versionLabel.setBackground(bg(0xff19241d, 12, activity));
            add(hero, versionLabel, 48, 12);
            // The play button forwards to the existing screen's play view, so starting the game
            // runs that view's click handling.
            Button go = button(activity, "▶  Jugar", true); add(hero, go, 64, 14);
            go.setOnClickListener(v -> play.view.performClick());
            heading(localized(activity, "Herramientas"));
            item(localized(activity, "Personalizar controles"), () -> launchEditor(activity));
            addAction("Actualizar detección de mando", find(actions, "detección", "detect"));
            addAction("Controles y ayuda", find(actions, "ayuda", "help"));
            addAction("Compartir registro", find(actions, "compartir registro", "share log"));
        }
        /**
         * Controls tab. Each toggle writes its preference at once; the relative mouse options
         * appear only on API 26+, where capture exists.
         */
        void controls() {
            heading(tr(activity, "Controles", "Controls"));
            toggleSetting(tr(activity, "Teclado y ratón físicos (experimental)",
                "Physical keyboard and mouse (experimental)"), "desktop_input", true);
            add(page, text(activity,
                tr(activity, "Teclas originales de PC: J = PDA · M = mapa. Se envían las teclas físicas al motor sin sustituir sus asignaciones.",
                    "Original PC keys: J = PDA · M = map. Physical keys are forwarded to the engine without replacing its bindings."),
                12, MUTED, false), -2, 6);
            if (Build.VERSION.SDK_INT >= 26) {
                toggleSetting(tr(activity, "Modo relativo del ratón (captura opcional)",
                    "Relative mouse mode (optional capture)"), "mouse_relative", false);
                add(page, text(activity,
                    tr(activity, "En modo relativo, haz clic para capturar el ratón y pulsa Esc para liberarlo. El modo normal mantiene el puntero del sistema.",
                        "In relative mode, click to capture the mouse and press Esc to release. Normal mode retains the system pointer."),
                    12, MUTED, false), -2, 5);
                TextView sensitivity = text(activity,
                    tr(activity, "Sensibilidad del ratón relativo: ", "Relative mouse sensitivity: ")
                        + prefs(activity).getInt("mouse_sensitivity", 100) + "%", 14, TEXT, true);
                add(page, sensitivity, -2, 5);
                // The slider runs 0..275 plus 25, which is 25..300%, the same range mouseGain
                // clamps to. The label updates on every change, but only user drags are saved.
                SeekBar slider = new SeekBar(activity); slider.setMax(275);
                slider.setProgress(prefs(activity).getInt("mouse_sensitivity", 100) - 25);
                add(page, slider, 42, 4);
                slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar bar, int p, boolean user) {
                        int value = p + 25;
                        sensitivity.setText(tr(activity, "Sensibilidad del ratón relativo: ",
                            "Relative mouse sensitivity: ") + value + "%");
                        if (user) prefs(activity).edit().putInt("mouse_sensitivity", value).apply();
                    }
                    public void onStartTrackingTouch(SeekBar bar) {}
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
            }
            // Writes the preference that HudWatch reads to keep the touch HUD visible while a pad
            // is in use.
            CheckBox overlay = new CheckBox(activity);
            overlay.setText(tr(activity, "Mantener controles táctiles siempre visibles",
                "Keep touch controls always visible"));
            overlay.setTextColor(TEXT);
            overlay.setButtonTintList(ColorStateList.valueOf(ACCENT));
            overlay.setChecked(prefs(activity).getBoolean("show_with_gamepad", false));
            add(page, overlay, -2, 8);
            overlay.setOnCheckedChangeListener((b, checked) ->
                prefs(activity).edit().putBoolean("show_with_gamepad", checked).apply());
            add(page, text(activity,
                tr(activity, "Por defecto, toca la pantalla para mostrar los botones y usa el mando para ocultarlos. Los sticks ignoran pequeños movimientos involuntarios.",
                    "By default, touch the screen to reveal buttons and use the controller to hide them. Small stick drift is ignored."),
                12, MUTED, false), -2, 6);
            item(tr(activity, "Controles táctiles · Editor", "Touch controls · Editor"),
                () -> launchEditor(activity));
            item(tr(activity, "Animaciones y vibración", "Animations and vibration"),
                () -> feedbackSettings());
            addAction("Actualizar detección de mando", find(actions, "detección", "detect"));
            addAction("Controles y ayuda", find(actions, "ayuda", "help"));
            add(page, text(activity,
                tr(activity, "El mando Xbox virtual se mantiene activo. La configuración de un mando físico utiliza las opciones originales de la aplicación.",
                    "The virtual Xbox controller remains active. Physical controller setup uses the original app options."),
                13, MUTED, false), -2, 14);
        }
        /**
         * Settings index. Sub-pages reuse the tab 2 frame and clear its page; changing language
         * stores the choice and rebuilds the page in the new language.
         */
        void settings() {
            heading(tr(activity, "Configuración", "Settings"));
            item(tr(activity, "Partidas · Importar / exportar", "Saves · Import / export"),
                () -> saves());
            item(tr(activity, "Pantalla y gráficos", "Display and graphics"),
                () -> displaySettings());
            item(tr(activity, "API gráfica y compatibilidad", "Graphics API and compatibility"),
                () -> graphicsSettings());
            item(tr(activity, "Rendimiento y frecuencia", "Performance and refresh rate"),
                () -> performanceSettings());
            item(tr(activity, "Animaciones y vibración", "Animations and vibration"),
                () -> feedbackSettings());
            // The choice writes "en" or "es", and tr and localized read it on every call.
            item(tr(activity, "Idioma · Español / English", "Language · Español / English"),
                () -> new AlertDialog.Builder(activity)
                    .setTitle(tr(activity, "Idioma de la aplicación", "App language"))
                    .setSingleChoiceItems(new String[] {"Español", "English"},
                        english(activity) ? 1 : 0, (d, which) -> {
                            prefs(activity).edit()
                                .putString("language", which == 1 ? "en" : "es").apply();
                            d.dismiss(); show(2);
                        })
                    .setNegativeButton(tr(activity, "Cancelar", "Cancel"), null).show());
            item(tr(activity, "Controles táctiles", "Touch controls"),
                () -> launchEditor(activity));
            item(tr(activity, "Mando físico", "Physical controller"), () -> show(1));
        }
        /**
         * Checkbox bound to one boolean preference with the given default, saved as soon as it is
         * toggled.
         */
        void toggleSetting(String label, String key, boolean def) {
            CheckBox box = new CheckBox(activity);
            box.setText(label); box.setTextColor(TEXT);
            box.setButtonTintList(ColorStateList.valueOf(ACCENT));
            box.setChecked(prefs(activity).getBoolean(key, def));
            add(page, box, -2, 10);
            box.setOnCheckedChangeListener((b, checked) ->
                prefs(activity).edit().putBoolean(key, checked).apply());
        }
        /**
         * Built on the Controls tab frame. Picking a strength updates the in-memory haptic fields
         * and plays a sample vibration before the page is rebuilt to move the check mark.
         */
        void feedbackSettings() {
            show(1); page.removeAllViews();
            heading(tr(activity, "Respuesta táctil", "Touch feedback"));
            toggleSetting(tr(activity, "Animaciones al pulsar", "Press animations"), "press_animations", true);
            toggleSetting(tr(activity, "Vibración al pulsar", "Haptic feedback"), "haptics", true);
            int current = prefs(activity).getInt("haptic_strength", 0);
            String[] names = {
                tr(activity, "Suave", "Soft"), tr(activity, "Media", "Medium"),
                tr(activity, "Fuerte", "Strong")};
            add(page, text(activity, tr(activity, "Intensidad de vibración", "Haptic intensity"),
                16, TEXT, true), 36, 8);
            for (int i = 0; i < 3; i++) {
                Button button = button(activity, (i == current ? "✓  " : "") + names[i], i == current);
                add(page, button, 48, 6); int selected = i;
                button.setOnClickListener(v -> {
                    prefs(activity).edit().putInt("haptic_strength", selected).apply();
                    hapticStrength = selected; haptics = prefs(activity).getBoolean("haptics", true);
                    touchFeedback(v); feedbackSettings();
                });
            }
            item(tr(activity, "Volver", "Back"), () -> show(1));
        }
        /**
         * Render-height and refresh pages on the Settings frame. Every choice saves and rebuilds
         * the page. A 90 or 120 Hz choice needs confirmation and sets the experimental flag that
         * refreshTarget requires; choosing 60 clears it.
         */
        void performanceSettings() {
            show(2); page.removeAllViews();
            heading(tr(activity, "Rendimiento", "Performance"));
            add(page, text(activity,
                tr(activity, "Resolución del búfer de renderizado. El motor puede mantener una superficie interna propia.",
                    "Render buffer resolution. The engine may keep its own internal render target."),
                13, MUTED, false), -2, 6);
            // 0 stands for the device original, where update() lets the buffer follow the layout.
            int[] values = {540, 720, 900, 1080, 0};
            String[] names = {
                tr(activity, "Ultra rendimiento", "Ultra performance"), tr(activity, "Bajo", "Low"),
                tr(activity, "Equilibrado", "Balanced"), tr(activity, "Alto", "High"),
                tr(activity, "Original del dispositivo", "Device original")};
            int current = renderHeight(activity);
            for (int i = 0; i < values.length; i++) {
                int value = values[i];
                Button button = button(activity,
                    (value == current ? "✓  " : "") + names[i]
                        + (value == 0 ? "" : " · " + value + "p"), value == current);
                add(page, button, 48, 6);
                button.setOnClickListener(v -> {
                    prefs(activity).edit().putInt("render_height", value).apply(); performanceSettings();
                });
            }
            heading(tr(activity, "Frecuencia de pantalla", "Display refresh rate"));
            add(page, text(activity,
                tr(activity, "60 Hz recomendado para mantener el ritmo original. En algunas pantallas, 90/120 Hz aceleran el juego. La frecuencia solicitada no controla directamente la simulación.",
                    "60 Hz recommended to retain original game timing. On some displays, 90/120 Hz speed up the game. The requested refresh rate does not directly control simulation."),
                12, MUTED, false), -2, 6);
            int[] rates = {60, 90, 120};
            // The check mark follows the effective rate, so a stored 120 without the experimental
            // flag shows 60 as chosen.
            int currentRate = refreshTarget(activity);
            for (int rate : rates) {
                Button button = button(activity, (rate == currentRate ? "✓  " : "") + rate + " Hz"
                    + (rate == 60 ? tr(activity, " · recomendado", " · recommended")
                        : tr(activity, " · experimental", " · experimental")),
                    rate == currentRate);
                add(page, button, 42, 5);
                // 60 Hz is saved at once; other rates wait for the confirmation dialog.
                button.setOnClickListener(v -> {
                    if (rate == 60) {
                        prefs(activity).edit().putInt("refresh_target", 60)
                            .putBoolean("experimental_high_refresh", false).apply();
                        performanceSettings();
                    } else new AlertDialog.Builder(activity)
                        .setTitle(tr(activity, "Frecuencia experimental", "Experimental refresh rate"))
                        .setMessage(tr(activity,
                            "Puede acelerar el movimiento, las animaciones y el tiempo del juego. Si ocurre, vuelve a 60 Hz. No es un desbloqueo de FPS independiente de la simulación.",
                            "May speed up movement, animations and game time. If this occurs, return to 60 Hz. This is not a simulation-independent FPS unlock."))
                        .setPositiveButton(tr(activity, "Probar", "Test"), (d, w) -> {
                            prefs(activity).edit().putInt("refresh_target", rate)
                                .putBoolean("experimental_high_refresh", true).apply();
                            performanceSettings();
                        }).setNegativeButton(tr(activity, "Cancelar", "Cancel"), null).show();
                });
            }
            toggleSetting(tr(activity, "Reducir resolución si aumenta la temperatura",
                "Reduce resolution when hot"), "thermal_adaptive", false);
            toggleSetting(tr(activity, "Mostrar FPS del juego", "Show game FPS"),
                "fps_monitor", false);
            add(page, text(activity,
                tr(activity, "Mide los búferes enviados por la superficie EGL, no los Hz ni los pasos de simulación. Requiere soporte del controlador.",
                    "Measures buffers submitted by the EGL surface, not display Hz or simulation steps. Requires driver support."),
                12, MUTED, false), -2, 5);
            toggleSetting(tr(activity, "Monitor de resolución, Hz y temperatura",
                "Resolution, Hz and thermal monitor"), "performance_monitor", false);
            toggleSetting(tr(activity, "Mostrar API gráfica activa",
                "Show active graphics API"), "api_monitor", true);
            item(tr(activity, "Volver a ajustes", "Back to settings"), () -> show(2));
        }
        /**
         * Graphics page: device capabilities, the manifest's ANGLE preference flag, the last
         * in-game GL reading stored by logGameGL, and tools to open developer options, show ADB
         * steps, run an EGL probe, or reset graphics settings.
         */
        void graphicsSettings() {
            show(2); page.removeAllViews();
            heading(tr(activity, "API gráfica y compatibilidad",
                "Graphics API and compatibility"));
            add(page, text(activity, graphicsCapabilities(activity), 13, TEXT, false), -2, 8);
            boolean angle = false;
            try {
                ApplicationInfo info = activity.getPackageManager().getApplicationInfo(
                    activity.getPackageName(), PackageManager.GET_META_DATA);
                // The flag is read from the app's own manifest meta-data; a missing bundle counts
                // as off.
                angle = info.metaData != null && info.metaData
                    .getBoolean("com.android.graphics.driver.prefer_angle", false);
            } catch (PackageManager.NameNotFoundException ignored) {}
            heading("ANGLE / Vulkan");
            add(page, text(activity, tr(activity, "Selección: automática (Android)",
                "Selection: automatic (Android)"), 13, TEXT, true), -2, 5);
            add(page, text(activity,
                Build.VERSION.SDK_INT >= 37 && angle
                    ? tr(activity, "Preferencia ANGLE solicitada. Android decide según la disponibilidad del controlador, sin limitar la marca de GPU.",
                        "ANGLE preference requested. Android chooses based on driver availability, regardless of GPU brand.")
                    : tr(activity, "Selección habitual del sistema. La preferencia ANGLE de esta APK requiere Android 17 o superior.",
                        "Normal system selection. This APK's ANGLE preference requires Android 17 or newer."),
                12, MUTED, false), -2, 8);
            // These values are written by ScreenWatch.logGameGL while the game runs; empty means
            // the game has not been probed yet.
            String probedRenderer = prefs(activity).getString("last_game_gl_renderer", "");
            String probedBackend = prefs(activity).getString("last_game_gl_backend", "");
            String probedVendor = prefs(activity).getString("last_game_gl_vendor", "");
            String probedVersion = prefs(activity).getString("last_game_gl_version", "");
            heading(tr(activity, "Última medición dentro del juego", "Last in-game measurement"));
            add(page, text(activity, probedRenderer.isEmpty()
                ? tr(activity, "Sin verificar. Inicia el juego para detectar el backend real.",
                    "Unverified. Start the game to detect its actual backend.")
                : probedBackend + "\nGL_RENDERER: " + probedRenderer
                    + "\nGL_VENDOR: " + probedVendor + "\nGL_VERSION: " + probedVersion,
                13, TEXT, false), -2, 8);
            toggleSetting(tr(activity, "Mostrar API gráfica activa", "Show active graphics API"),
                "api_monitor", true);
            add(page, text(activity,
                tr(activity, "El motor utiliza OpenGL ES. Android puede traducirlo a Vulkan mediante ANGLE cuando el sistema lo permite. Esta app no puede cambiar por sí sola el controlador del sistema.",
                    "The engine uses OpenGL ES. Android can translate it to Vulkan using ANGLE where supported. This app cannot switch the system driver itself."),
                13, MUTED, false), -2, 12);
            item(tr(activity, "Abrir opciones de desarrollador de Android",
                "Open Android developer options"), () -> {
                try { activity.startActivity(new Intent(
                    Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)); }
                catch (Exception e) {
                    new AlertDialog.Builder(activity)
                        .setMessage(tr(activity, "Activa las opciones de desarrollador desde Ajustes de Android.",
                            "Enable developer options in Android Settings."))
                        .setPositiveButton("OK", null).show();
                }
            });
            // On API 35+ a dialog shows ADB commands built from the package name, with buttons to
            // copy the enable or the restore set; older releases get a note instead.
            if (Build.VERSION.SDK_INT >= 35) item(tr(activity,
                    "Instrucciones de prueba ANGLE (ADB)", "ANGLE test instructions (ADB)"),
                () -> {
                String pkg = activity.getPackageName();
                String enable = "adb shell settings put global angle_gl_driver_selection_pkgs "
                    + pkg + "\nadb shell settings put global angle_gl_driver_selection_values angle\n"
                    + "adb shell am force-stop " + pkg;
                String disable = "adb shell settings put global angle_gl_driver_selection_values default\n"
                    + "adb shell am force-stop " + pkg;
                new AlertDialog.Builder(activity).setTitle("ANGLE / Vulkan")
                    .setMessage(tr(activity,
                        "Ejecuta desde una PC con depuración USB autorizada. Estos ajustes reemplazan la lista global de selección ANGLE; conserva sus valores previos si ya los utilizas. Reinicia la app y realiza la prueba de GPU. Para volver al controlador predeterminado:\n",
                        "Run from a PC with authorized USB debugging. These settings replace the global ANGLE selection list; preserve previous values if already used. Restart the app and run the GPU test. To return to the default driver:\n") + enable
                        + "\n\n" + disable)
                    .setPositiveButton(tr(activity, "Copiar comandos ANGLE",
                        "Copy ANGLE commands"), (d, w) ->
                        copyText(activity, "ANGLE", enable))
                    .setNeutralButton(tr(activity, "Copiar regreso a predeterminado",
                        "Copy default restore"), (d, w) ->
                        copyText(activity, "Default", disable))
                    .setNegativeButton(tr(activity, "Cerrar", "Close"), null).show();
                });
            else add(page, text(activity,
                    tr(activity, "La prueba ANGLE integrada en Android está documentada para Android 15 o superior.",
                        "The built-in Android ANGLE test is documented for Android 15 or newer."),
                    12, MUTED, false), -2, 8);
            // The probe runs on its own thread so EGL setup does not block the UI. The result
            // dialog is built back on the UI thread.
            item(tr(activity, "Probar GPU y controlador EGL", "Test GPU and EGL driver"), () -> {
                ProgressDialog progress = ProgressDialog.show(activity, "GPU",
                    tr(activity, "Comprobando contexto gráfico…", "Checking graphics context…"),
                    true, false);
                new Thread(() -> {
                    String result = graphicsCapabilities(activity) + "\n\n" + graphicsProbe(activity);
                    activity.runOnUiThread(() -> {
                        // No dialog is shown if the activity is closing by the time the probe
                        // finishes.
                        if (activity.isFinishing() || activity.isDestroyed()) return;
                        progress.dismiss();
                        new AlertDialog.Builder(activity)
                            .setTitle(tr(activity, "Resultado de prueba EGL", "EGL probe result"))
                            .setMessage(result + "\n\n" + tr(activity,
                                "Contexto de prueba, no medición directa del motor del juego.",
                                "Test context, not a direct measurement of the game engine."))
                            .setPositiveButton(tr(activity, "Copiar diagnóstico", "Copy diagnostics"),
                                (d, w) -> copyText(activity, "GPU", result))
                            .setNegativeButton(tr(activity, "Cerrar", "Close"), null).show();
                    });
                }, "zs-egl-probe").start();
            });
            // Writes original mode, 540p, 60 Hz with the experimental flag off, and turns off
            // thermal adaptation. The running game applies these on its next update pass.
            item(tr(activity, "Modo seguro gráfico", "Graphics safe mode"), () ->
                new AlertDialog.Builder(activity)
                    .setTitle(tr(activity, "Restaurar ajustes gráficos", "Restore graphics settings"))
                    .setMessage(tr(activity,
                        "Activa resolución 540p, proporción original y frecuencia de 60 Hz. No cambia el controlador de Android ni borra partidas.",
                        "Enables 540p, original aspect ratio and 60 Hz refresh request. Does not change Android's driver or erase saves."))
                    .setPositiveButton(tr(activity, "Activar", "Enable"), (d, w) -> {
                        prefs(activity).edit().putString("screen_mode", "original")
                            .putInt("render_height", 540).putInt("refresh_target", 60)
                            .putBoolean("experimental_high_refresh", false)
                            .putBoolean("thermal_adaptive", false).apply();
                        Toast.makeText(activity, tr(activity, "Modo seguro guardado", "Safe mode saved"),
                            Toast.LENGTH_SHORT).show();
                        graphicsSettings();
                    })
                    .setNegativeButton(tr(activity, "Cancelar", "Cancel"), null).show());
            item(tr(activity, "Volver a ajustes", "Back to settings"), () -> show(2));
        }
        /**
         * Screen-mode page. Each mode row saves "screen_mode" and rebuilds the page;
         * ScreenWatch.update applies the mode in the game.
         */
        void displaySettings() {
            show(2); page.removeAllViews();
            heading(tr(activity, "Pantalla y gráficos", "Display and graphics"));
            add(page, text(activity,
                tr(activity, "El modo se aplica al entrar al juego. La resolución y el campo de visión dependen del motor.",
                    "The mode is applied when starting the game. Resolution and field of view depend on the engine."),
                13, MUTED, false), -2, 8);
            String current = screenMode(activity);
            String[] modes = {"stretch", "original", "native"};
            String[] names = {
                tr(activity, "Pantalla completa (recomendada)", "Fullscreen (recommended)"),
                tr(activity, "Original (16:9)", "Original (16:9)"),
                tr(activity, "Nativo (experimental)", "Native (experimental)")};
            String[] descriptions = {
                tr(activity, "Elimina las franjas laterales estirando la imagen original. No amplía el campo de visión.",
                    "Removes side borders by stretching the original image. Does not extend the field of view."),
                tr(activity, "Mantiene la proporción original y las franjas laterales en pantallas alargadas.",
                    "Keeps the original aspect ratio and side borders on wide displays."),
                tr(activity, "Prueba la resolución nativa del dispositivo. En ZERO Sievert 1.4.2 el motor puede seguir limitando la imagen a 16:9.",
                    "Tests the device's native resolution. In ZERO Sievert 1.4.2 the engine may still limit the image to 16:9.")};
            // The modes are stretch, original and native; update() treats any value other than
            // "stretch" and "original" as native.
            for (int i = 0; i < 3; i++) {
                String mode = modes[i];
                LinearLayout row = column(activity);
                row.setPadding(dp(activity, 12), dp(activity, 8), dp(activity, 12), dp(activity, 10));
                row.setBackground(bg(PANEL, 14, activity)); add(page, row, -2, 10);
                Button button = button(activity, (mode.equals(current) ? "✓  " : "") + names[i],
                    mode.equals(current));
                add(row, button, 48, 0);
                add(row, text(activity, descriptions[i], 12, MUTED, false), -2, 6);
                button.setOnClickListener(v -> {
                    prefs(activity).edit().putString("screen_mode", mode).apply();
                    displaySettings();
                });
            }
            item(tr(activity, "Volver a ajustes", "Back to settings"), () -> show(2));
        }
        /**
         * Logs tab with a single forwarded share action. It accepts wider keywords than the home
         * page, so any action labelled with a log word is used.
         */
        void logs() {
            heading("Logs");
            addAction("Compartir registro", find(actions, "compartir registro", "share log", "registro", "logs"));
        }

        /**
         * Lists detected save files with export and restore. Both start the system document
         * picker, and activityResult completes the transfer and comes back to this page.
         */
        void saves() {
            show(2); page.removeAllViews(); heading(tr(activity, "Partidas guardadas", "Saved games"));
            add(page, text(activity, tr(activity,
                "Archivos de guardado detectados en el almacenamiento privado del juego. Cierra la partida antes de restaurar.",
                "Save files detected in the game's private storage. Close the running game before restoring."),
                13, MUTED, false), -2, 4);
            item(tr(activity, "+ Importar partida", " + Import save"),
                () -> importNewSave(activity));
            List<File> files = saveCandidates(activity);
            if (files.isEmpty()) add(page,
                text(activity, tr(activity,
                    "No se detectaron archivos con nombres de guardado reconocibles. No se crearán ranuras ficticias.",
                    "No recognizable save files detected. No placeholder slots will be created."),
                    14, MUTED, false), -2, 14);
            for (File file : files) {
                LinearLayout row = column(activity);
                row.setPadding(dp(activity, 12), dp(activity, 10), dp(activity, 12), dp(activity, 10));
                row.setBackground(bg(PANEL, 14, activity));
                add(page, row, -2, 10);
                TextView name = text(activity, file.getName(), 14, TEXT, true);
                name.setMaxLines(2); add(row, name, -2, 0);
                // Shows size and last-modified time in a fixed day/month/year, 24-hour pattern.
                add(row, text(activity, Formatter.formatShortFileSize(activity, file.length())
                    + " · " + new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ROOT)
                        .format(new Date(file.lastModified())), 11, MUTED, false), -2, 4);
                LinearLayout actionsRow = new LinearLayout(activity);
                Button export = button(activity, tr(activity, "Exportar", "Export"), false),
                    restoreFile = button(activity, tr(activity, "Restaurar", "Restore"), false);
                rowButton(actionsRow, export); rowButton(actionsRow, restoreFile);
                add(row, actionsRow, -2, 4);
                export.setOnClickListener(v -> pickSave(activity, file, false));
                restoreFile.setOnClickListener(v ->
                    new AlertDialog.Builder(activity).setTitle(tr(activity, "Restaurar archivo", "Restore file"))
                        .setMessage(tr(activity,
                            "Selecciona una copia del mismo archivo. Se conservará un respaldo local antes de reemplazarlo.",
                            "Choose a backup of the same file. A local backup will be kept before replacement."))
                        .setPositiveButton(tr(activity, "Continuar", "Continue"),
                            (d, w) -> pickSave(activity, file, true))
                        .setNegativeButton(tr(activity, "Cancelar", "Cancel"), null).show());
            }
            item(tr(activity, "Actualizar lista", "Refresh list"), () -> saves());
            item(tr(activity, "Volver a ajustes", "Back to settings"), () -> show(2));
        }
    }
    /**
     * Request codes passed to startActivityForResult; activityResult ignores any other code.
     */
    private static final int EXPORT_SAVE = 27101, IMPORT_SAVE = 27102, NEW_SAVE = 27103;
    /**
     * Tag on the launcher root so decorateLauncher recognises a screen it already replaced.
     */
    private static final String LAUNCHER_TAG = "zero-modern-launcher";
    /**
     * Launcher per activity, held weakly, so activityResult can refresh the Saves page of the
     * right one.
     */
    private static final WeakHashMap<Activity, Launcher> launchers = new WeakHashMap<>();

    /**
     * Replaces the content only when it has exactly one child, is not already the launcher, and
     * contains a play action. Otherwise the existing screen stays untouched.
     */
    public static void decorateLauncher(Activity activity) {
        ViewGroup holder = activity.findViewById(android.R.id.content);
        if (holder == null || holder.getChildCount() != 1) return;
        View original = holder.getChildAt(0);
        if (LAUNCHER_TAG.equals(original.getTag())) return;
        ArrayList<Action> actions = new ArrayList<>(); collect(original, actions);
        Action play = find(actions, "jugar", "iniciar", "play", "start", "abrir juego", "ejecutar");
        if (play == null) return;
        Launcher launcher = new Launcher(activity, actions, play);
        launchers.put(activity, launcher); launcher.show(0);
    }
    /**
     * Scans internal and external app file directories and sorts by absolute path, so the list
     * order is stable between visits.
     */
    private static List<File> saveCandidates(Activity activity) {
        ArrayList<File> result = new ArrayList<>();
        scanSave(activity.getFilesDir(), result, 0, false);
        File external = activity.getExternalFilesDir(null);
        if (external != null) scanSave(external, result, 0, false);
        Collections.sort(result, Comparator.comparing(File::getAbsolutePath));
        return result;
    }
    /**
     * Recursive search, at most 5 levels deep. The 120-file cap is checked on entering each
     * directory, so one directory can push the list a little past it.
     */
    private static void scanSave(File directory, List<File> output, int depth, boolean inSaveDir) {
        if (depth > 5 || output.size() >= 120 || directory == null) return;
        File[] children = directory.listFiles(); if (children == null) return;
        for (File child : children) {
            String name = child.getName(), lower = name.toLowerCase(Locale.ROOT);
            // Names containing any of these fragments are skipped, files and folders alike; for
            // example "dialogue" is skipped because it contains "log", and backup folders never
            // appear.
            if (lower.startsWith(".") || lower.contains("backup") || lower.contains("cache")
                    || lower.contains("log") || lower.contains("settings")
                    || lower.contains("config") || lower.contains("control")
                    || lower.equals("game.droid")) continue;
            // A file counts if its own name looks like a save, or if it sits anywhere inside a
            // folder whose name does.
            boolean named = SAVE_NAME.matcher(name).find();
            boolean saveExtension = lower.endsWith(".sav") || lower.endsWith(".save");
            boolean candidate = named || saveExtension;
            // A folder passes its save status down, so "saves/world.bin" is listed even though its
            // own name does not match.
            if (child.isDirectory()) {
                scanSave(child, output, depth + 1, inSaveDir || candidate);
            } else if (child.isFile() && child.length() > 0
                    && (candidate || inSaveDir)
                    && !lower.endsWith(".apk") && !lower.endsWith(".so")
                    && !lower.endsWith(".zip")) output.add(child);
        }
    }
    /**
     * Collects folders under root that hold a slot file or settings_shared.json, at most 5 levels
     * deep and about 30 folders. The search skips symlinked folders and anything resolving outside
     * root.
     */
    private static void findSlotDirs(File root, File directory, Set<File> output,
            int depth) throws IOException {
        if (directory == null || depth > 5 || output.size() >= 30) return;
        File canonical = directory.getCanonicalFile();
        // A folder whose canonical path differs from its absolute path is reached through a link
        // and is skipped with everything under it.
        if (!canonical.equals(directory.getAbsoluteFile())) return;
        String rootPath = root.getCanonicalPath();
        if (!canonical.getPath().equals(rootPath)
                && !canonical.getPath().startsWith(rootPath + File.separator)) return;
        File[] children = directory.listFiles(); if (children == null) return;
        for (File child : children) {
            String name = child.getName().toLowerCase(Locale.ROOT);
            // One matching file is enough; the folder is added once and the scan of its files
            // stops.
            if (child.isFile() && (SHARED_SAVE.matcher(name).matches()
                    || name.equals("settings_shared.json"))) {
                output.add(canonical);
                break;
            }
        }
        // The search continues into subfolders even after a match, leaving out hidden, backup,
        // cache, log, gamedata and mods folders.
        for (File child : children) {
            String name = child.getName().toLowerCase(Locale.ROOT);
            if (child.isDirectory() && !name.startsWith(".") && !name.contains("backup")
                    && !name.contains("cache") && !name.contains("log")
                    && !name.equals("gamedata") && !name.equals("mods"))
                findSlotDirs(root, child, output, depth + 1);
        }
    }
    /**
     * Slot folders from internal and external storage. The linked set drops duplicates, and the
     * list is sorted by path.
     */
    private static List<File> slotDirs(Activity activity) throws IOException {
        LinkedHashSet<File> directories = new LinkedHashSet<>();
        File internal = activity.getFilesDir().getCanonicalFile();
        findSlotDirs(internal, internal, directories, 0);
        File external = activity.getExternalFilesDir(null);
        if (external != null) {
            File canonical = external.getCanonicalFile();
            findSlotDirs(canonical, canonical, directories, 0);
        }
        ArrayList<File> result = new ArrayList<>(directories);
        Collections.sort(result, Comparator.comparing(File::getAbsolutePath));
        return result;
    }
    /**
     * With no slot folder it explains how to create one. With exactly one it goes straight to slot
     * choice; with several the user picks by full path.
     */
    private static void importNewSave(Activity activity) {
        try {
            List<File> folders = slotDirs(activity);
            if (folders.isEmpty()) {
                new AlertDialog.Builder(activity).setTitle(tr(activity, "Inicializar almacenamiento del juego", "Initialize game storage"))
                        .setMessage(tr(activity,
                            "Abre ZERO Sievert hasta el menú principal y sal del juego. Vuelve a Partidas. Si todavía no se detecta su carpeta, crea una partida de prueba y vuelve a intentarlo.",
                            "Open ZERO Sievert to the main menu and exit. Return to Saves. If its folder is still not detected, create a test save and try again."))
                    .setPositiveButton("OK", null).show(); return;
            }
            // A single folder skips the folder dialog.
            if (folders.size() == 1) { selectSlot(activity, folders.get(0)); return; }
            String[] labels = new String[folders.size()];
            for (int i = 0; i < labels.length; i++) labels[i] = folders.get(i).getAbsolutePath();
            new AlertDialog.Builder(activity).setTitle(tr(activity, "Carpeta de guardado detectada", "Detected save folder"))
                .setItems(labels, (d, which) -> selectSlot(activity, folders.get(which)))
                .setNegativeButton(tr(activity, "Cancelar", "Cancel"), null).show();
        } catch (IOException e) {
            new AlertDialog.Builder(activity).setMessage(e.getMessage())
                .setPositiveButton("OK", null).show();
        }
    }
    /**
     * Offers slots 1-3 with occupied or empty status. An occupied slot needs confirmation before
     * the picker opens, since restoring will replace it.
     */
    private static void selectSlot(Activity activity, File folder) {
        String[] labels = new String[3];
        for (int i = 1; i <= 3; i++) {
            File target = new File(folder, "save_shared_" + i + ".dat");
            labels[i - 1] = tr(activity, "Ranura ", "Slot ") + i + " · "
                + tr(activity, target.exists() ? "Ocupada" : "Vacía",
                    target.exists() ? "Occupied" : "Empty");
        }
        new AlertDialog.Builder(activity).setTitle(tr(activity, "Importar a una ranura", "Import to slot"))
            .setItems(labels, (d, which) -> {
                // The list index 0-2 becomes slot number 1-3 in the file name.
                File target = new File(folder, "save_shared_" + (which + 1) + ".dat");
                if (target.exists()) new AlertDialog.Builder(activity)
                    .setTitle(tr(activity, "Reemplazar partida", "Replace save"))
                    .setMessage(tr(activity,
                        "Se guardará una copia de seguridad de la partida actual. Cierra el juego antes de continuar.",
                        "The current save will be backed up. Close the game before continuing."))
                    .setPositiveButton(tr(activity, "Continuar", "Continue"),
                        (dialog, index) -> pickNewSave(activity, target))
                    .setNegativeButton(tr(activity, "Cancelar", "Cancel"), null).show();
                else pickNewSave(activity, target);
            }).setNegativeButton(tr(activity, "Cancelar", "Cancel"), null).show();
    }
    /**
     * The target path is saved in preferences because the picker's result arrives later in
     * activityResult, which reads it back and removes it.
     */
    private static void pickNewSave(Activity activity, File target) {
        prefs(activity).edit().putString("pending_save", target.getAbsolutePath()).apply();
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE); intent.setType("*/*");
        try { activity.startActivityForResult(intent, NEW_SAVE); }
        catch (Exception e) { Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show(); }
    }
    /**
     * Returns the picked document's display name, or "" when it cannot be queried; an empty name
     * then fails the import name check.
     */
    private static String documentName(Activity activity, Uri uri) {
        try (Cursor cursor = activity.getContentResolver().query(uri,
                new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (Exception ignored) {}
        return "";
    }
    /**
     * Accepts only a slot file name, not reached through a link, whose parent is one of the slot
     * folders found right now.
     */
    private static boolean validNewTarget(Activity activity, File target) throws IOException {
        if (!SHARED_SAVE.matcher(target.getName()).matches()
                || !target.getCanonicalFile().equals(target.getAbsoluteFile()))
            return false;
        for (File folder : slotDirs(activity))
            if (folder.equals(target.getCanonicalFile().getParentFile())) return true;
        return false;
    }
    /**
     * Restore opens an existing document and export creates one named after the local file. Both
     * store the local path for activityResult.
     */
    private static void pickSave(Activity activity, File file, boolean open) {
        prefs(activity).edit().putString("pending_save", file.getAbsolutePath()).apply();
        Intent intent = new Intent(open ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE); intent.setType("application/octet-stream");
        if (!open) intent.putExtra(Intent.EXTRA_TITLE, file.getName());
        int requestCode = open ? IMPORT_SAVE : EXPORT_SAVE;
        try { activity.startActivityForResult(intent, requestCode); }
        catch (Exception e) { Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show(); }
    }

    /**
     * Copies in 64 KiB blocks and throws once the running total passes the limit. Blocks already
     * written stay in the output.
     */
    private static void transfer(InputStream input, OutputStream output, long limit)
            throws IOException {
        byte[] buffer = new byte[64 * 1024]; long total = 0;
        for (int count; (count = input.read(buffer)) != -1;) {
            total += count; if (total > limit) throw new IOException("Save exceeds size limit");
            output.write(buffer, 0, count);
        }
    }
    /**
     * Completes a save transfer. The pending path is read and cleared first, so a cancelled pick
     * leaves nothing behind. The path is then checked again, data is copied, and a toast or error
     * dialog is shown. The Saves page is refreshed in every case that reaches the end.
     */
    public static void activityResult(Activity activity, int request, int result, Intent data) {
        if (request != EXPORT_SAVE && request != IMPORT_SAVE && request != NEW_SAVE) return;
        // A missing pending path gives "", which fails the checks below and is reported as an
        // unrecognised path.
        String path = prefs(activity).getString("pending_save", "");
        prefs(activity).edit().remove("pending_save").apply();
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) return;
        File local = new File(path);
        try {
            boolean known = false;
            // Export and restore need the path to still be one of the listed save files; import
            // needs a valid slot target.
            for (File file : saveCandidates(activity))
                if (file.getCanonicalFile().equals(local.getCanonicalFile())) { known = true; break; }
            if (request == NEW_SAVE ? !validNewTarget(activity, local) : !known)
                throw new IOException("Save path no longer recognized");
            Uri uri = data.getData();
            // For import the picked document's name must be a slot file name, optionally with a
            // backup prefix.
            if (request == NEW_SAVE && !IMPORT_NAME.matcher(documentName(activity, uri)).matches())
                throw new IOException(tr(activity,
                    "Selecciona un archivo save_shared_1.dat, save_shared_2.dat o save_shared_3.dat (o su copia backup).",
                    "Select a save_shared_1.dat, save_shared_2.dat or save_shared_3.dat file (or its backup)."));
            // Export copies the local file into the chosen document, truncating it first, up to
            // 256 MiB.
            if (request == EXPORT_SAVE) {
                try (InputStream input = new FileInputStream(local);
                     OutputStream output = activity.getContentResolver().openOutputStream(uri, "w")) {
                    if (output == null) throw new IOException("Cannot open destination");
                    transfer(input, output, 256L * 1024 * 1024);
                }
            } else {
                // Copy into a temporary file first, back up the old save, then swap atomically.
                File partial = File.createTempFile("restore_", ".tmp", local.getParentFile());
                try {
                    try (InputStream input = activity.getContentResolver().openInputStream(uri);
                         OutputStream output = new FileOutputStream(partial)) {
                        if (input == null) throw new IOException("Cannot open source");
                        transfer(input, output, 256L * 1024 * 1024);
                    }
                    // An empty download is rejected before the existing save is touched.
                    if (partial.length() == 0) throw new IOException("Empty save");
                    if (local.exists()) {
                        File backupDir = new File(activity.getFilesDir(), "zero-save-backups");
                        if (!backupDir.isDirectory() && !backupDir.mkdirs())
                            throw new IOException("Cannot create backup");
                        // The old save is copied to zero-save-backups with a millisecond time
                        // prefix. The folder name contains "backup", so these copies are not
                        // listed as saves.
                        File backup = new File(backupDir,
                            System.currentTimeMillis() + "_" + local.getName());
                        try (InputStream oldData = new FileInputStream(local);
                             OutputStream backupStream = new FileOutputStream(backup)) {
                            transfer(oldData, backupStream, 256L * 1024 * 1024);
                        }
                    }
                    // The temporary file is in the same folder, so rename replaces the save in one
                    // step. After a successful rename the delete in finally finds nothing; after a
                    // failure it removes the partial copy.
                    android.system.Os.rename(partial.getAbsolutePath(), local.getAbsolutePath());
                } finally { partial.delete(); }
            }
            // The message depends on the request: export, import of a new slot, or restore of a
            // listed file.
            String success = request == EXPORT_SAVE
                ? tr(activity, "Exportación completada", "Export completed")
                : request == NEW_SAVE
                    ? tr(activity, "Importación completada", "Import completed")
                    : tr(activity, "Restauración completada", "Restore completed");
            Toast.makeText(activity, success, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            new AlertDialog.Builder(activity).setTitle(tr(activity, "Error de archivo", "File error"))
                .setMessage(String.valueOf(e.getMessage())).setPositiveButton("OK", null).show();
        }
        // If this activity has a launcher, the Saves page is rebuilt so sizes and dates show the
        // new state.
        Launcher l = launchers.get(activity); if (l != null) l.saves();
    }
}
