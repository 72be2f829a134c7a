/*
 * Draws one filled bar per point, from the pixel of value 0 to the pixel of the point's value 0,
 * and skips NaN values. Because isZeroBased returns true, the value axis keeps 0 in range, so the
 * base line stays on the plot.
 */
package com.welrorel.stockchart.renderers;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.welrorel.stockchart.Series;
import com.welrorel.stockchart.SeriesPaintInfo;

/**
 * Bars from 0 to value 0 of each point: positive ones in the primary fill colour, negative ones
 * in the secondary.
 */
public class HistogramRenderer extends AbstractRenderer {

    public HistogramRenderer() {
        getAppearance().setPrimaryFillColor(0xff2196f3);
        getAppearance().setSecondaryFillColor(0xffef5350);
    }

    @Override
    public boolean isZeroBased() {
        return true;
    }

    @Override
    protected void draw(Canvas canvas, SeriesPaintInfo info, Series series, int from, int to) {
        final float hw = getHalfBarWidth(info);
        // Computed once, because every bar grows from the same zero line.
        final float base = info.getY(0);
        fPaint.setStyle(Paint.Style.FILL);
        for (int i = from; i <= to; i++) {
            final double v = series.getPointAt(i).getValueAt(0);
            if (Double.isNaN(v))
                continue;
            final float x = info.getX(series.getFirstScaleIndex() + i);
            final float y = info.getY(v);
            fPaint.setColor(v >= 0 ? getAppearance().getPrimaryFillColor() : getAppearance().getSecondaryFillColor());
            // min and max order the edges, so a negative value, whose pixel lies on the other side
            // of base, still gives a rectangle with positive height.
            canvas.drawRect(x - hw, Math.min(y, base), x + hw, Math.max(y, base), fPaint);
        }
    }
}
