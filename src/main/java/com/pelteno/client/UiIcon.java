/*
 * A `Drawable` that strokes one of a fixed set of outline icons, picked by `name`, on a 24x24 grid
 * scaled to its bounds. Each `draw` call re-reads `color` and `alpha` into the shared `paint`,
 * then draws through the `box` and `line` helpers. Any name outside the set gets a default framed
 * icon with three lines. The intrinsic width and height both come from `size`.
 */
package com.pelteno.client;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

final class UiIcon extends Drawable {
    /**
     * Shared by every shape. The stroke style makes even closed paths, like the heart or play
     * triangle, render as outlines.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final String name;
    final int size;
    /**
     * `draw` reads this on every call, so a change shows at the next draw.
     */
    int color;
    /**
     * Value given to `setAlpha`, 0 to 255. It is multiplied onto the color's own alpha, not
     * substituted for it.
     */
    int alpha = 255;

    UiIcon(String name, int size, int color) {
        this.name = name;
        this.size = size;
        this.color = color;
        paint.setStyle(Paint.Style.STROKE);
        // Width is in grid units and scales with the canvas: at 48x48 bounds the stroke is 3.1
        // pixels.
        paint.setStrokeWidth(1.55f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public void draw(Canvas canvas) {
        // The saved count lets `restoreToCount` undo the translate and scale, leaving the caller's
        // canvas matrix as it was.
        int count = canvas.save();
        Rect b = getBounds();
        // Icons are drawn on a 24x24 grid scaled to the bounds.
        canvas.translate(b.left, b.top);
        // The axes scale separately, so 48x24 bounds stretch the icon to twice its width at normal
        // height.
        canvas.scale(b.width() / 24f, b.height() / 24f);
        // setColor replaces the paint's alpha with the color's own, and it runs on every draw so
        // later color changes take effect; the alpha given to setAlpha is then applied on top.
        paint.setColor(color);
        // Integer math with a product of at most 65025. For example, color alpha 200 with
        // `setAlpha(128)` gives 200*128/255 = 100.
        paint.setAlpha(Color.alpha(color) * alpha / 255);
        // `name` must not be null, since switching on a null String throws a
        // `NullPointerException`.
        switch (name) {
            case "live":
                box(canvas, 3, 6, 21, 19, 3);
                line(canvas, 8, 2, 12, 6);
                line(canvas, 16, 2, 12, 6);
                line(canvas, 8, 22, 16, 22);
                break;
            case "series":
                box(canvas, 3, 6, 21, 21, 2);
                box(canvas, 3, 2, 21, 6, 1);
                // Strokes start at x = 5, 10 and 15 on the top edge and slant 3 units right to the
                // strip's bottom.
                for (int x = 5; x < 20; x += 5) line(canvas, x, 2, x + 3, 6);
                Path play = new Path();
                play.moveTo(10, 10);
                play.lineTo(16, 14);
                play.lineTo(10, 18);
                play.close();
                canvas.drawPath(play, paint);
                break;
            case "movies":
                canvas.drawCircle(12, 11, 9, paint);
                // Four dots at radius 5 around (12, 11), at 0, 90, 180 and 270 degrees, land at
                // (17, 11), (12, 16), (7, 11) and (12, 6).
                for (int i = 0; i < 4; i++) {
                    double a = Math.PI * i / 2;
                    canvas.drawCircle((float) Math.cos(a) * 5 + 12, (float) Math.sin(a) * 5 + 11, 1.7f, paint);
                }
                line(canvas, 16, 19, 22, 21);
                break;
            case "sports":
                canvas.drawCircle(12, 12, 10, paint);
                Path star = new Path();
                for (int i = 0; i < 5; i++) {
                    // Starting at -90 degrees puts the first point straight up at (12, 8). Each
                    // step adds 72 degrees, and every point gets a spoke out to radius 9.
                    double a = -Math.PI / 2 + Math.PI * 2 * i / 5;
                    float x = (float) Math.cos(a) * 4 + 12;
                    float y = (float) Math.sin(a) * 4 + 12;
                    if (i == 0) star.moveTo(x, y); else star.lineTo(x, y);
                    line(canvas, x, y, (float) Math.cos(a) * 9 + 12, (float) Math.sin(a) * 9 + 12);
                }
                star.close();
                canvas.drawPath(star, paint);
                break;
            case "favorite":
                Path heart = new Path();
                heart.moveTo(12, 21);
                heart.cubicTo(1, 14, 0, 5, 6, 4);
                heart.cubicTo(9, 3, 11, 5, 12, 7);
                heart.cubicTo(13, 5, 15, 3, 18, 4);
                heart.cubicTo(24, 5, 23, 14, 12, 21);
                canvas.drawPath(heart, paint);
                break;
            case "search":
                canvas.drawCircle(10, 10, 7, paint);
                line(canvas, 15, 15, 22, 22);
                break;
            case "more":
                // Three dots, at x = 5, 12 and 19.
                for (int x = 5; x <= 19; x += 7) canvas.drawCircle(x, 12, 1, paint);
                break;
            case "play":
                Path tri = new Path();
                tri.moveTo(7, 4);
                tri.lineTo(20, 12);
                tri.lineTo(7, 20);
                tri.close();
                canvas.drawPath(tri, paint);
                break;
            case "pause":
                line(canvas, 9, 5, 9, 19);
                line(canvas, 15, 5, 15, 19);
                break;
            case "back":
                line(canvas, 19, 12, 5, 12);
                line(canvas, 10, 6, 4, 12);
                line(canvas, 10, 18, 4, 12);
                break;
            case "lock":
                box(canvas, 5, 10, 19, 22, 2);
                // Sweeping 180 degrees from 180 draws the top half of an oval centred at y 9.5,
                // ending just above the box top at y 10.
                canvas.drawArc(8, 2, 16, 17, 180, 180, false, paint);
                canvas.drawCircle(12, 15, 1, paint);
                line(canvas, 12, 16, 12, 18);
                break;
            case "exit":
                line(canvas, 11, 3, 4, 3);
                line(canvas, 4, 3, 4, 21);
                line(canvas, 4, 21, 11, 21);
                line(canvas, 10, 12, 22, 12);
                line(canvas, 18, 8, 22, 12);
                line(canvas, 18, 16, 22, 12);
                break;
            case "audio":
                Path speaker = new Path();
                speaker.moveTo(3, 9);
                speaker.lineTo(7, 9);
                speaker.lineTo(12, 5);
                speaker.lineTo(12, 19);
                speaker.lineTo(7, 15);
                speaker.lineTo(3, 15);
                speaker.close();
                canvas.drawPath(speaker, paint);
                // Both arcs run from -65 to +65 degrees on the right side. Passing `false` for
                // `useCenter` draws the curves only, without lines back to the centre.
                canvas.drawArc(11, 7, 20, 17, -65, 130, false, paint);
                canvas.drawArc(9, 3, 24, 21, -65, 130, false, paint);
                break;
            case "fullscreen":
                line(canvas, 3, 9, 3, 3);
                line(canvas, 3, 3, 9, 3);
                line(canvas, 15, 3, 21, 3);
                line(canvas, 21, 3, 21, 9);
                line(canvas, 21, 15, 21, 21);
                line(canvas, 21, 21, 15, 21);
                line(canvas, 9, 21, 3, 21);
                line(canvas, 3, 21, 3, 15);
                break;
            case "settings":
                for (int i = 0; i < 8; i++) {
                    // Eight ticks, 45 degrees apart, each running from radius 7 to radius 10.
                    double a = Math.PI * i / 4;
                    line(canvas, (float) Math.cos(a) * 7 + 12, (float) Math.sin(a) * 7 + 12,
                            (float) Math.cos(a) * 10 + 12, (float) Math.sin(a) * 10 + 12);
                }
                canvas.drawCircle(12, 12, 7, paint);
                canvas.drawCircle(12, 12, 3, paint);
                break;
            case "playlist":
                box(canvas, 4, 3, 20, 21, 2);
                // Rows sit at y = 7, 12 and 17, each a short mark plus a longer line.
                for (int y = 7; y < 20; y += 5) {
                    line(canvas, 7, y, 8, y);
                    line(canvas, 11, y, 17, y);
                }
                break;
            case "reload":
                // The arc covers 35 to 310 degrees and leaves a 50-degree gap at the right, where
                // the two lines below meet at (21, 11).
                canvas.drawArc(4, 4, 20, 20, 35, 275, false, paint);
                line(canvas, 21, 5, 21, 11);
                line(canvas, 15, 10, 21, 11);
                break;
            default:
                box(canvas, 3, 3, 21, 21, 3);
                line(canvas, 7, 8, 17, 8);
                line(canvas, 7, 12, 17, 12);
                line(canvas, 7, 16, 14, 16);
        }
        canvas.restoreToCount(count);
    }

    void box(Canvas c, float l, float t, float r, float b, float radius) {
        c.drawRoundRect(l, t, r, b, radius, radius, paint);
    }

    void line(Canvas c, float x1, float y1, float x2, float y2) {
        c.drawLine(x1, y1, x2, y2, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Set straight on the paint. `setColor` in `draw` does not reset the filter, so it stays
        // in force.
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Only the strokes are painted, so the rest of the bounds stays transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // Width and height both return `size`, so the intrinsic shape is square.
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }
}
