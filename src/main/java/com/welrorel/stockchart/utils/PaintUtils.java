/*
 * Helpers that fill a RectF, outline it, or do both using an Appearance's styling, and that draw a
 * bitmap centred on a point.
 */
package com.welrorel.stockchart.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.welrorel.stockchart.Appearance;

public class PaintUtils {

    /**
     * One scratch Rect is shared by every fillRect call, so no Rect is allocated per fill.
     */
    private static final Rect sRect = new Rect();

    public static void fillRect(Canvas canvas, Paint paint, Appearance appearance, RectF rect) {
        // applyFill gets integer bounds rounded outward, so left 1.2 and right 3.7 become 1 and 4.
        rect.roundOut(sRect);
        appearance.applyFill(paint, sRect);
        canvas.drawRect(rect, paint);
    }

    public static void drawRect(Canvas canvas, Paint paint, Appearance appearance, RectF rect) {
        appearance.applyOutline(paint);
        canvas.drawRect(rect, paint);
    }

    public static void drawFullRect(Canvas canvas, Paint paint, Appearance appearance, RectF rect) {
        // The fill comes first so the outline is drawn on top of it.
        fillRect(canvas, paint, appearance, rect);
        drawRect(canvas, paint, appearance, rect);
    }

    /**
     * Draws the bitmap centred on (x, y).
     */
    public static void drawBitmap(Canvas canvas, Paint paint, Bitmap bitmap, float x, float y) {
        canvas.drawBitmap(bitmap, x - bitmap.getWidth() / 2f, y - bitmap.getHeight() / 2f, paint);
    }

}
