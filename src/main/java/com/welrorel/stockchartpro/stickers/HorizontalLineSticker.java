package com.welrorel.stockchartpro.stickers;

import android.graphics.Canvas;

import com.welrorel.stockchart.SeriesPaintInfo;

/**
 * A line across the whole plot at one value; both points move together vertically, so a drag
 * moves the level. A single tap is enough to place it.
 */
public class HorizontalLineSticker extends AbstractSticker {

    public HorizontalLineSticker() {
    }

    @Override
    public void setFirstPoint(double x, double y) {
        super.setFirstPoint(x, y);
        fY2 = y;
    }

    @Override
    public void setSecondPoint(double x, double y) {
        super.setSecondPoint(x, y);
        fY1 = y;
    }

    @Override
    public boolean isValid() {
        return !Double.isNaN(fY1);
    }

    @Override
    public void draw(SeriesPaintInfo info, Canvas canvas) {
        final float y = info.getY(getY1());
        drawLine(canvas, 0, y, info.X.Size, y);
        drawHandle(canvas, info.getX(getX1()), y);
        drawHandle(canvas, info.getX(getX2()), y);
    }
}
