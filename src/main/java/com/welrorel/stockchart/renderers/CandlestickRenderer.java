/*
 * Draws each StockPoint in the given range as a vertical wick from high to low and a filled body
 * from open to close, both in one colour chosen per bar. The shared paint is set to fill style and
 * a one-pixel stroke once, before the loop. Each bar's screen x comes from its scale index, which
 * is the series' first scale index plus the point index.
 */
package com.welrorel.stockchart.renderers;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.welrorel.stockchart.Appearance;
import com.welrorel.stockchart.Series;
import com.welrorel.stockchart.SeriesPaintInfo;
import com.welrorel.stockchart.points.StockPoint;

/**
 * Candles of StockPoints: rising bars in the primary fill colour, falling ones in the secondary.
 */
public class CandlestickRenderer extends AbstractRenderer {

    public CandlestickRenderer() {
        getAppearance().setPrimaryFillColor(0xff26a69a);
        getAppearance().setSecondaryFillColor(0xffef5350);
    }

    @Override
    protected void draw(Canvas canvas, SeriesPaintInfo info, Series series, int from, int to) {
        final Appearance a = getAppearance();
        final float hw = getHalfBarWidth(info);
        fPaint.setStyle(Paint.Style.FILL);
        fPaint.setStrokeWidth(1);
        for (int i = from; i <= to; i++) {
            final StockPoint p = (StockPoint) series.getPointAt(i);
            final float x = info.getX(series.getFirstScaleIndex() + i);
            final float open = info.getY(p.getOpen());
            final float close = info.getY(p.getClose());
            final float top = Math.min(open, close);
            // A bar whose close equals its open counts as rising.
            fPaint.setColor(p.getClose() >= p.getOpen() ? a.getPrimaryFillColor() : a.getSecondaryFillColor());
            // The wick is drawn first, so the body covers the part of it between open and close.
            canvas.drawLine(x, info.getY(p.getHigh()), x, info.getY(p.getLow()), fPaint);
            // The bottom is at least top + 1, so a bar with open equal to close still gets a
            // one-pixel body.
            canvas.drawRect(x - hw, top, x + hw, Math.max(Math.max(open, close), top + 1), fPaint);
        }
    }
}
