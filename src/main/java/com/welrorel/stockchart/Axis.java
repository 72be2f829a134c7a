/*
 * Draws the grid lines and labels for one side of an area and, through fill, supplies that side's
 * value range to series painting.
 */
package com.welrorel.stockchart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Locale;

/**
 * One side of an area. Horizontal axes share the chart's X range, so all areas scroll together;
 * vertical axes have their own range, fitted to the visible data. RIGHT and BOTTOM draw grid lines
 * and labels; the bottom labels show only under the last area.
 */
public class Axis {

    private final Area fArea;
    private final Side fSide;
    final AxisRange fRange = new AxisRange();
    final RectF fBounds = new RectF();

    Axis(Area area, Side side) {
        fArea = area;
        fSide = side;
    }

    public Side getSide() {
        return fSide;
    }

    public AxisRange getAxisRangeOrGlobalAxisRange() {
        return fSide.isHorizontal() ? fArea.getChart().getGlobalAxisRange() : fRange;
    }

    /**
     * Copies the current window and the plot's length along this axis into one half of a
     * SeriesPaintInfo, ready for getX or getY.
     */
    void fill(SeriesPaintInfo.AxisInfo info) {
        final AxisRange r = getAxisRangeOrGlobalAxisRange();
        final RectF plot = fArea.getPlot().fBounds;
        info.IsX = fSide.isHorizontal();
        info.Max = r.getMaxViewValueOrAutoValue();
        info.Min = r.getMinViewValueOrAutoValue();
        info.Size = info.IsX ? plot.width() : plot.height();
    }

    void draw(Canvas canvas, Paint paint) {
        if (fSide != Side.RIGHT && fSide != Side.BOTTOM)
            return;
        final StockChartView chart = fArea.getChart();
        final Appearance appearance = chart.getAppearance();
        final AxisRange r = getAxisRangeOrGlobalAxisRange();
        final double min = r.getMinViewValueOrAutoValue();
        final double max = r.getMaxViewValueOrAutoValue();
        final RectF plot = fArea.getPlot().fBounds;
        final boolean x = fSide.isHorizontal();
        final float length = x ? plot.width() : plot.height();
        // An empty or inverted range, or a plot with no length, draws nothing; this also keeps the
        // step below finite.
        if (!(max > min) || length <= 0)
            return;

        final float textSize = appearance.getTextSize();
        // Aims for one line about every 8 text heights on X and every 3 on Y. A 300 px Y plot with
        // 30 px text allows 300 / 90 ≈ 3.3 intervals, so a 0..100 range gives a rough step of 30,
        // which rounds up to 50.
        final double step = niceStep((max - min) / Math.max(1, length / (textSize * (x ? 8 : 3))), x);
        // Y labels get as many decimals as the step needs: a step of 50 gives 0 and a step of 0.05
        // gives 2.
        final int decimals = x ? 0 : Math.max(0, (int) -Math.floor(Math.log10(step)));
        for (long k = (long) Math.ceil(min / step); k * step <= max; k++) {
            final double v = k * step;
            final float pos = (float) ((v - min) / (max - min) * length);
            appearance.applyOutline(paint);
            if (x)
                canvas.drawLine(plot.left + pos, plot.top, plot.left + pos, plot.bottom, paint);
            else
                canvas.drawLine(plot.left, plot.bottom - pos, plot.right, plot.bottom - pos, paint);
            final String label = x ? chart.formatX(v) : String.format(Locale.US, "%." + decimals + "f", v);
            // The grid line is drawn either way; the label also needs a strip to sit in and a
            // non-null formatter result.
            if (fBounds.isEmpty() || label == null)
                continue;
            appearance.applyText(paint);
            if (x) {
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(label, plot.left + pos, fBounds.top + textSize * 1.2f, paint);
                // Restores the default alignment for later text drawn with the shared Paint.
                paint.setTextAlign(Paint.Align.LEFT);
            } else {
                canvas.drawText(label, fBounds.left + textSize / 3, plot.bottom - pos + textSize / 3, paint);
            }
        }
    }

    // 1, 2 or 5 times a power of ten; at least 1 for bar numbers.
    private static double niceStep(double rough, boolean integer) {
        // Splits rough into a power of ten e and a factor f, then rounds f up to 1, 2, 5 or 10.
        // For rough 30, e is 10, f is 3 and the step is 50.
        final double e = Math.pow(10, Math.floor(Math.log10(rough)));
        final double f = rough / e;
        final double step = (f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10) * e;
        return integer ? Math.max(1, Math.round(step)) : step;
    }

}
