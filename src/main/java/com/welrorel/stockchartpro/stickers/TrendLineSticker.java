package com.welrorel.stockchartpro.stickers;

import android.graphics.Canvas;

import com.welrorel.stockchart.SeriesPaintInfo;

/**
 * A straight line between the two points.
 */
public class TrendLineSticker extends AbstractSticker {

    public TrendLineSticker() {
    }

    @Override
    public void draw(SeriesPaintInfo info, Canvas canvas) {
        final float x1 = info.getX(getX1()), y1 = info.getY(getY1());
        final float x2 = info.getX(getX2()), y2 = info.getY(getY2());
        drawLine(canvas, x1, y1, x2, y2);
        drawHandle(canvas, x1, y1);
        drawHandle(canvas, x2, y2);
    }
}
