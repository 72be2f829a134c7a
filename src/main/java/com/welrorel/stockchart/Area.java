/*
 * Lays out and draws one horizontal band. layout splits the bounds the chart gives it into plot,
 * right-axis and bottom-axis rectangles. draw refits the vertical axes to the data in the visible
 * X window, then draws the axes and then the plot. The area owns one axis per side plus its
 * series, and its horizontal axes read the chart's shared X range.
 */
package com.welrorel.stockchart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.welrorel.stockchart.utils.JSONSerializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.EnumMap;

/**
 * A horizontal band of the chart: a plot with an axis on each side and the series drawn in it.
 */
public class Area extends JSONSerializable {

    private final StockChartView fChart;
    private final String fName;
    private final EnumMap<Side, Axis> fAxes = new EnumMap<Side, Axis>(Side.class);
    private final ArrayList<Series> fSeries = new ArrayList<Series>();
    private final Plot fPlot;

    Area(StockChartView chart, String name) {
        fChart = chart;
        fName = name;
        for (Side side : Side.values())
            fAxes.put(side, new Axis(this, side));
        // The plot comes from the chart's factory, so a chart subclass can supply its own Plot
        // type; the axes already exist by this point.
        fPlot = chart.getFactory().createPlot(this);
    }

    public String getName() {
        return fName;
    }

    public StockChartView getChart() {
        return fChart;
    }

    public Axis getAxis(Side side) {
        return fAxes.get(side);
    }

    public Plot getPlot() {
        return fPlot;
    }

    public ArrayList<Series> getSeries() {
        return fSeries;
    }

    public Series addSeries(Series series) {
        series.fArea = this;
        fSeries.add(series);
        return series;
    }

    /**
     * Converts a pixel coordinate (x for horizontal sides, y for vertical ones) into the value of
     * that axis. Absolute coordinates are view coordinates, others are plot-relative.
     */
    public double getValueByCoordinate(Side side, float coord, boolean absolute) {
        final AxisRange r = getAxis(side).getAxisRangeOrGlobalAxisRange();
        final double min = r.getMinViewValueOrAutoValue();
        final double max = r.getMaxViewValueOrAutoValue();
        final RectF b = fPlot.fBounds;
        if (side.isHorizontal())
            return min + (coord - (absolute ? b.left : 0)) / b.width() * (max - min);
        // Y is flipped: the plot's top edge maps to max and its bottom edge to min. With a plot
        // 200 px high, a 0..100 range and coord 50, the result is 0 + (200 - 50) / 200 * 100 = 75.
        return min + (b.height() - (coord - (absolute ? b.top : 0))) / b.height() * (max - min);
    }

    void layout(float left, float top, float right, float bottom, float axisWidth, float axisHeight, float padding) {
        // The plot is inset by padding on the left and top and leaves room for the right axis
        // strip and, when axisHeight is nonzero, the bottom one. The LEFT and TOP bounds are never
        // set here.
        fPlot.fBounds.set(left + padding, top + padding, right - axisWidth, bottom - axisHeight);
        getAxis(Side.RIGHT).fBounds.set(right - axisWidth, top + padding, right, bottom - axisHeight);
        getAxis(Side.BOTTOM).fBounds.set(left + padding, bottom - axisHeight, right - axisWidth, bottom);
    }

    void draw(Canvas canvas, Paint paint) {
        updateAutoRanges();
        for (Axis axis : fAxes.values())
            axis.draw(canvas, paint);
        fPlot.draw(canvas, paint);
    }

    // Fits each vertical axis to the points of its series that lie in the visible X window.
    private void updateAutoRanges() {
        for (Axis axis : fAxes.values()) {
            if (axis.getSide().isHorizontal())
                continue;
            double max = Double.NEGATIVE_INFINITY, min = Double.POSITIVE_INFINITY;
            for (Series s : fSeries) {
                if (s.getYAxisSide() != axis.getSide() || !s.isVisible() || !s.hasPoints())
                    continue;
                final AxisRange x = getAxis(s.getXAxisSide()).getAxisRangeOrGlobalAxisRange();
                // Converts the visible X window from scale indices to point indices. With first
                // scale index 5 and a window of 10.5..20.2, from is ceil(10.5) - 5 = 6 and to is
                // floor(20.2) - 5 = 15, each clamped to the series' points.
                final int from = Math.max(0, (int) Math.ceil(x.getMinViewValueOrAutoValue()) - s.getFirstScaleIndex());
                final int to = Math.min(s.getPointCount() - 1, (int) Math.floor(x.getMaxViewValueOrAutoValue()) - s.getFirstScaleIndex());
                // True when all of the series' points lie outside the window.
                if (from > to)
                    continue;
                final double[] maxMin = s.getMaxMinPrice2(from, to);
                max = Math.max(max, maxMin[0]);
                min = Math.min(min, maxMin[1]);
                // Zero-based renderers keep 0 inside the fitted range.
                if (s.getRenderer().isZeroBased()) {
                    max = Math.max(max, 0);
                    min = Math.min(min, 0);
                }
            }
            // No series contributed, so the previous auto values stay.
            if (max < min)
                continue;
            // The pad is 5% of the span. A flat nonzero range gets 1% of its value, and an
            // all-zero range gets 1. For 90..110 the pad is 1, giving 89..111.
            final double pad = max > min ? (max - min) * 0.05 : (max != 0 ? Math.abs(max) * 0.01 : 1);
            axis.fRange.setAutoValues(max + pad, min - pad);
        }
    }

    @Override
    public void fromJSONObject(JSONObject json) throws JSONException {
        final JSONObject axes = json.getJSONObject("axes");
        for (Axis axis : fAxes.values())
            axis.fRange.fromJSONObject(axes.getJSONObject(axis.getSide().name()));
        fSeries.clear();
        final JSONArray series = json.getJSONArray("series");
        for (int i = 0; i < series.length(); i++) {
            final JSONObject o = series.getJSONObject(i);
            // The renderer starts as null; Series.fromJSONObject sets it through
            // Reflection.newInstance from the stored class name.
            final Series s = new Series(o.getString("name"), null);
            s.fromJSONObject(o);
            addSeries(s);
        }
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        final JSONObject r = new JSONObject();
        r.put("name", fName);
        final JSONObject axes = new JSONObject();
        for (Axis axis : fAxes.values())
            axes.put(axis.getSide().name(), axis.fRange.toJSONObject());
        r.put("axes", axes);
        final JSONArray series = new JSONArray();
        for (Series s : fSeries)
            series.put(s.toJSONObject());
        r.put("series", series);
        return r;
    }
}
