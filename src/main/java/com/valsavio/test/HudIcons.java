/*
 * Draws a stroked vector icon for an on-screen control, picked by the definition's id. Each branch
 * builds one Path in a unit space centred on the origin, with y growing downward as on any Canvas.
 * The shared tail maps that space onto the bounds and strokes it. Ids without a branch return
 * false before the canvas or paint is touched, so the caller can fall back to its own drawing.
 */
package com.valsavio.test;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public final class HudIcons {
  public static boolean draw(Canvas canvas, ControlLayout.Definition definition, RectF bounds, Paint paint) {
    String id = definition.id;
    // fire_left falls through to the r2 branch, so both definitions share one icon.
    if (id.equals("fire_left")) id = "r2";
    Path path = new Path();
    // Subpaths started with moveTo and left unclosed are stroked as separate open lines, while
    // close() joins the last point back to the start.
    if (id.equals("left")) {
      path.moveTo(-0.32f, -0.63f); path.lineTo(0.32f, -0.63f); path.lineTo(0.32f, 0.63f); path.lineTo(-0.32f, 0.63f); path.close();
      path.moveTo(-0.21f, -0.47f); path.lineTo(0.21f, -0.47f); path.lineTo(0.21f, 0.13f); path.lineTo(-0.21f, 0.13f); path.close();
      path.addCircle(0, 0.38f, 0.07f, Path.Direction.CW);
    } else if (id.equals("right")) {
      // An eight-point outline whose top and bottom edges zigzag between two heights, plus two
      // vertical lines drawn as their own open subpaths.
      path.moveTo(-0.63f, -0.41f); path.lineTo(-0.22f, -0.59f); path.lineTo(0.22f, -0.41f); path.lineTo(0.63f, -0.59f); path.lineTo(0.63f, 0.41f); path.lineTo(0.22f, 0.59f); path.lineTo(-0.22f, 0.41f); path.lineTo(-0.63f, 0.59f); path.close();
      path.moveTo(-0.22f, -0.59f); path.lineTo(-0.22f, 0.41f);
      path.moveTo(0.22f, -0.41f); path.lineTo(0.22f, 0.59f);
    } else if (id.equals("r2")) {
      path.moveTo(-0.55f, 0.37f); path.lineTo(0.18f, -0.36f); path.lineTo(0.46f, -0.08f); path.lineTo(-0.27f, 0.65f); path.close();
      path.moveTo(-0.42f, 0.24f); path.lineTo(-0.14f, 0.52f);
      path.moveTo(0.18f, -0.36f); path.lineTo(0.53f, -0.55f); path.lineTo(0.46f, -0.08f);
      path.moveTo(0.36f, -0.69f); path.lineTo(0.36f, -0.83f);
      path.moveTo(0.66f, -0.43f); path.lineTo(0.80f, -0.43f);
    } else if (id.equals("l2")) {
      // Two concentric circles, with a tick on each axis running from 0.35 to 0.69 that crosses
      // the outer ring at radius 0.47.
      path.addCircle(0, 0, 0.47f, Path.Direction.CW); path.addCircle(0, 0, 0.10f, Path.Direction.CW);
      path.moveTo(0,-0.69f); path.lineTo(0,-0.35f); path.moveTo(0,0.35f); path.lineTo(0,0.69f); path.moveTo(-0.69f,0); path.lineTo(-0.35f,0); path.moveTo(0.35f,0); path.lineTo(0.69f,0);
    } else if (id.equals("r1")) {
      path.moveTo(-0.24f, -0.32f); path.lineTo(0.28f, -0.32f); path.lineTo(0.40f, 0.25f); path.lineTo(0.15f, 0.56f); path.lineTo(-0.20f, 0.56f); path.lineTo(-0.42f, 0.26f); path.close();
      path.moveTo(-0.12f, -0.32f); path.lineTo(-0.12f, -0.54f); path.lineTo(0.18f, -0.54f); path.lineTo(0.18f, -0.32f);
      path.moveTo(0.18f, -0.54f); path.lineTo(0.50f, -0.46f);
    } else if (id.equals("l3")) {
      path.addCircle(0.18f, -0.50f, 0.13f, Path.Direction.CW);
      path.moveTo(0.10f,-0.31f); path.lineTo(-0.09f,0.03f); path.lineTo(0.29f,0.20f); path.lineTo(0.40f,0.56f); path.moveTo(-0.09f,0.03f); path.lineTo(-0.34f,0.48f); path.lineTo(-0.62f,0.48f);
      path.moveTo(0.10f,-0.31f); path.lineTo(0.37f,-0.08f); path.lineTo(0.61f,-0.19f); path.moveTo(-0.10f,-0.22f); path.lineTo(-0.40f,-0.05f);
      path.moveTo(-0.70f,-0.35f); path.lineTo(-0.43f,-0.35f); path.moveTo(-0.76f,-0.12f); path.lineTo(-0.56f,-0.12f);
    } else if (id.equals("r3")) {
      // Three horizontal lines spaced 0.28 apart; the last stops at x 0.2, so it is shorter than
      // the two above.
      path.moveTo(-0.54f,-0.28f); path.lineTo(0.54f,-0.28f); path.moveTo(-0.54f,0); path.lineTo(0.54f,0); path.moveTo(-0.54f,0.28f); path.lineTo(0.2f,0.28f);
    } else if (id.equals("start")) {
      // Three equal horizontal lines spaced 0.39 apart.
      path.moveTo(-0.54f,-0.39f); path.lineTo(0.54f,-0.39f); path.moveTo(-0.54f,0); path.lineTo(0.54f,0); path.moveTo(-0.54f,0.39f); path.lineTo(0.54f,0.39f);
    } else if (id.equals("select")) {
      path.moveTo(-0.42f,-0.35f); path.lineTo(-0.42f,0.53f); path.lineTo(0.42f,0.53f); path.lineTo(0.42f,-0.35f); path.lineTo(-0.42f,-0.35f);
      path.moveTo(-0.23f,-0.35f); path.lineTo(-0.23f,-0.62f); path.lineTo(0.23f,-0.62f); path.lineTo(0.23f,-0.35f);
      path.moveTo(-0.30f,-0.02f); path.lineTo(0.30f,-0.02f); path.lineTo(0.30f,0.35f); path.lineTo(-0.30f,0.35f); path.close();
      path.moveTo(0,-0.02f); path.lineTo(0,0.35f);
    } else if (id.equals("x")) {
      path.moveTo(-0.28f,-0.52f); path.lineTo(0.12f,-0.52f); path.lineTo(0.30f,0.17f); path.lineTo(0.12f,0.49f); path.lineTo(-0.25f,0.49f); path.lineTo(-0.12f,0.17f); path.close();
      path.moveTo(-0.65f,0.10f); path.lineTo(-0.65f,-0.22f); path.lineTo(-0.79f,-0.08f); path.moveTo(-0.65f,-0.22f); path.lineTo(-0.51f,-0.08f);
      path.moveTo(0.56f,-0.10f); path.lineTo(0.56f,0.22f); path.lineTo(0.42f,0.08f); path.moveTo(0.56f,0.22f); path.lineTo(0.70f,0.08f);
    } else if (id.equals("y")) {
      path.moveTo(-0.66f,-0.15f); path.lineTo(0.23f,-0.15f); path.lineTo(0.23f,-0.27f); path.lineTo(0.66f,-0.27f); path.lineTo(0.66f,-0.08f); path.lineTo(0.16f,-0.08f); path.lineTo(0.04f,0.25f); path.lineTo(-0.18f,0.25f); path.lineTo(-0.10f,-0.08f); path.lineTo(-0.66f,-0.08f); path.close();
      path.moveTo(-0.50f,-0.43f); path.lineTo(0.46f,-0.43f); path.lineTo(0.29f,-0.59f); path.moveTo(0.46f,0.46f); path.lineTo(-0.50f,0.46f); path.lineTo(-0.32f,0.30f);
    } else if (id.equals("a")) {
      path.moveTo(-0.38f,0.54f); path.lineTo(-0.55f,0.04f); path.lineTo(-0.43f,-0.08f); path.lineTo(-0.18f,0.15f); path.lineTo(-0.18f,-0.49f); path.lineTo(-0.03f,-0.60f); path.lineTo(0.07f,-0.48f); path.lineTo(0.07f,-0.10f); path.lineTo(0.18f,-0.57f); path.lineTo(0.32f,-0.51f); path.lineTo(0.25f,-0.05f); path.lineTo(0.44f,-0.40f); path.lineTo(0.54f,-0.30f); path.lineTo(0.40f,0.12f); path.lineTo(0.55f,-0.04f); path.lineTo(0.65f,0.08f); path.lineTo(0.43f,0.54f); path.close();
    } else if (id.equals("b")) {
      // A circle of radius 0.53 with two diagonals crossing at its centre.
      path.addCircle(0,0,0.53f,Path.Direction.CW); path.moveTo(-0.35f,-0.38f); path.lineTo(0.35f,0.38f); path.moveTo(-0.35f,0.38f); path.lineTo(0.35f,-0.38f);
    } else return false;
    // Saving first lets restoreToCount undo the translate and scale, whatever saves the caller
    // already has pending.
    int save = canvas.save();
    canvas.translate(bounds.centerX(), bounds.centerY());
    // Scaling by half the shorter side maps unit distance 1 to that side's edge. With bounds of
    // 120 by 80 the radius is 40, so a point at 0.63 lands 25.2 px from the centre, and the
    // largest offset used, 0.83, fits at 33.2 px.
    float radius = Math.min(bounds.width(), bounds.height()) * 0.50f;
    canvas.scale(radius, radius);
    paint.setStyle(Paint.Style.STROKE);
    // The width is in unit space and scales with the icon, so at radius 40 it is 3.8 px. Cap, join
    // and width stay changed on the shared paint after the call.
    paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); paint.setStrokeWidth(0.095f);
    // Only the style is put back, to FILL, so the caller's later fills keep working after an icon
    // is drawn.
    canvas.drawPath(path, paint); canvas.restoreToCount(save); paint.setStyle(Paint.Style.FILL); return true;
  }
}
