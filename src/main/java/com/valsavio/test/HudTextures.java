package com.valsavio.test;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.InputStream;

/**
 * Textured look for the two sticks: a base disc and a knob, read once from the class path. Every
 * other control, and both sticks when a texture can't be read, is left to PadPainter's vectors.
 */
public final class HudTextures {
    private static Bitmap base, knob;
    private static boolean loaded;

    public static boolean draw(Canvas canvas, ControlLayout.Definition definition, RectF rect,
                               float opacity, boolean active, float stickX, float stickY,
                               boolean editing) {
        if (!definition.stick() || !load()) return false;
        Paint paint = ModernHud.texturePaint();
        paint.setAlpha((int) (255 * ModernHud.pressedAlpha(opacity, active)));
        RectF shown = ModernHud.pressedBounds(rect, active);
        canvas.drawBitmap(base, null, shown, paint);
        // The knob moves as far as the vector knob: 60% of the radius, with a radius of 42%.
        float r = Math.min(shown.width(), shown.height()) * .5f, travel = r * .60f;
        float cx = shown.centerX() + stickX * travel, cy = shown.centerY() + stickY * travel;
        canvas.drawBitmap(knob, null, new RectF(cx - r * .420f, cy - r * .420f,
                cx + r * .420f, cy + r * .420f), paint);
        return true;
    }

    private static synchronized boolean load() {
        if (!loaded) {
            loaded = true;
            base = read("hud/stick_base.png");
            knob = read("hud/stick_knob.png");
        }
        return base != null && knob != null;
    }

    private static Bitmap read(String name) {
        try (InputStream input = HudTextures.class.getClassLoader().getResourceAsStream(name)) {
            return input == null ? null : BitmapFactory.decodeStream(input);
        } catch (Exception ignored) {
            return null;
        }
    }
}
