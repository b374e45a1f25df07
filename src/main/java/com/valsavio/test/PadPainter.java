/*
 * Draws one on-screen control into its rect, first offering it to HudTextures and falling back to
 * vector shapes only when that returns false. The fallback paints a dark filled disc and an
 * outline ring, then either a stick knob offset by the stick position, a HudIcons glyph, or a text
 * label shrunk to fit. One Paint is reused across calls, so every branch sets style, colour and
 * alpha before it draws.
 */
package com.valsavio.test;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Draws the on-screen controls. This component is drawing-only; contact
 * ownership remains in TouchOverlay/PadState.
 */
public final class PadPainter {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public void control(Canvas canvas, ControlLayout.Definition definition, RectF rect,
                        float opacity, boolean active, float stickX, float stickY,
                        boolean editing) {
        // Textured controls take precedence; below is the plain vector fallback.
        if (HudTextures.draw(canvas, definition, rect, opacity, active, stickX, stickY,
                editing)) {
            return;
        }

        float cx = rect.centerX(), cy = rect.centerY();
        // The radius is half the shorter side, so a non-square rect still gets a circle that fits
        // inside it.
        float r = Math.min(rect.width(), rect.height()) * .5f;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff111111);
        paint.setAlpha((int) (230 * opacity));
        canvas.drawCircle(cx, cy, r, paint);

        paint.setStyle(Paint.Style.STROKE);
        // The ring is 6% of the radius wide but never under one pixel, and it is centred at r -
        // stroke so that it stays inside the disc.
        float stroke = Math.max(r * .060f, 1f);
        paint.setStrokeWidth(stroke);
        boolean highlighted = active || definition.id.equals("r2") || definition.id.equals("l3");
        paint.setColor(highlighted ? 0xffffda00 : 0xffd9d9d9);
        paint.setAlpha((int) (255 * opacity));
        canvas.drawCircle(cx, cy, r - stroke, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffffffff);
        paint.setAlpha((int) (255 * opacity));

        if (definition.stick()) {
            // stickX and stickY are expected in -1..1; at full deflection the knob centre moves
            // 60% of the radius, so r = 50 gives 30 px.
            float travel = r * .60f;
            paint.setColor(0xffbababa);
            paint.setAlpha((int) (255 * opacity));
            canvas.drawCircle(cx + stickX * travel,
                    cy + stickY * travel, r * .420f, paint);
            return;
        }
        if (HudIcons.draw(canvas, definition, rect, paint)) return;

        paint.setTextAlign(Paint.Align.CENTER);
        String label = definition.label;
        paint.setTextSize(r * .42f);
        float width = paint.measureText(label), allowed = r * 1.60f;
        // The label shrinks in proportion when it is wider than 1.6 r: with r = 50 the limit is
        // 80, so a label measuring 100 px has its size cut from 21 to 16.8.
        if (allowed < width) paint.setTextSize(r * .42f * (allowed / width));
        // Shifting by half of ascent plus descent centres the glyphs vertically on cy.
        canvas.drawText(label, cx, cy - (paint.ascent() + paint.descent()) * .5f, paint);
    }
}
