package com.welrorel.stockchart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.welrorel.stockchart.utils.CustomObjects;
import com.welrorel.stockchart.utils.PaintUtils;

/**
 * The data rectangle of an area. Series and custom objects are drawn on a canvas moved to the
 * plot's top-left corner and clipped to it, so they work in plot-relative pixels.
 */
public class Plot {

    private final Area fArea;
    final RectF fBounds = new RectF();
    private final SeriesPaintInfo fInfo = new SeriesPaintInfo();

    protected Plot(Area parent) {
        fArea = parent;
    }

    public Area getArea() {
        return fArea;
    }

    public Area getParent() {
        // Same object as getArea.
        return fArea;
    }

    public void getRelativePosition(float x, float y, PointF out) {
        out.set(x - fBounds.left, y - fBounds.top);
    }

    public void getAbsoluteBounds(RectF out) {
        // fBounds is already in view coordinates, so the absolute bounds are a copy of it.
        out.set(fBounds);
    }

    void draw(Canvas canvas, Paint paint) {
        final StockChartView chart = fArea.getChart();
        // The clip and translation are undone before the border is drawn, so the border uses view
        // coordinates and is not clipped.
        canvas.save();
        canvas.clipRect(fBounds);
        canvas.translate(fBounds.left, fBounds.top);
        for (Series s : fArea.getSeries()) {
            // The one fInfo is reloaded for each series, because series may use different axes.
            fInfo.loadFrom(fArea.getAxis(s.getXAxisSide()), fArea.getAxis(s.getYAxisSide()));
            s.draw(canvas, fInfo);
        }
        drawCustomObjects(canvas, chart.fCustomObjects);
        canvas.restore();
        PaintUtils.drawRect(canvas, paint, chart.getAppearance(), fBounds);
    }

    /**
     * Hook for subclasses; by default it draws nothing.
     */
    protected void drawCustomObjects(Canvas canvas, CustomObjects customObjects) {
    }

}
