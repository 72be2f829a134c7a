package com.welrorel.stockchart.renderers;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.welrorel.stockchart.Appearance;
import com.welrorel.stockchart.Series;
import com.welrorel.stockchart.SeriesPaintInfo;

/**
 * Draws the points of a series. Renderers are saved by class name, so each has a public no-arg
 * constructor.
 */
public abstract class AbstractRenderer {

    private final Appearance fAppearance = new Appearance();
    protected final Paint fPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Appearance getAppearance() {
        return fAppearance;
    }

    /**
     * True if the value axis should always show 0 (bars grow from it).
     */
    public boolean isZeroBased() {
        return false;
    }

    public void draw(Canvas canvas, SeriesPaintInfo info, Series series) {
        final int first = series.getFirstScaleIndex();
        // X is in scale indices, so subtracting first gives point indices, with one extra point on
        // each side so shapes crossing the edges still draw. Example: X 10.4..20.6 and first 5
        // give points 4..17 before clamping.
        final int from = Math.max(0, (int) Math.floor(info.X.Min) - first - 1);
        final int to = Math.min(series.getPointCount() - 1, (int) Math.ceil(info.X.Max) - first + 1);
        // This is false when the visible range lies wholly before or after the points.
        if (from <= to)
            draw(canvas, info, series, from, to);
    }

    /**
     * Draws points from..to (point indices), the visible ones and one more on each side.
     */
    protected abstract void draw(Canvas canvas, SeriesPaintInfo info, Series series, int from, int to);

    protected static float getHalfBarWidth(SeriesPaintInfo info) {
        // Each side is 35% of one index step, so a bar fills 70% of its slot. It is never narrower
        // than half a pixel per side.
        return Math.max(0.5f, (info.getX(1) - info.getX(0)) * 0.35f);
    }

}
