/*
 * Builds one Path across the point range and strokes it in the outline appearance at 1.5 dp. A NaN
 * value ends the current segment, and the next valid point starts a new one with moveTo.
 */
package com.welrorel.stockchart.renderers;

import android.graphics.Canvas;
import android.graphics.Path;

import com.welrorel.stockchart.Series;
import com.welrorel.stockchart.SeriesPaintInfo;
import com.welrorel.stockchart.utils.MiscUtils;

/**
 * A line through value 0 of each point in the outline colour; NaN values break the line.
 */
public class LineRenderer extends AbstractRenderer {

    /**
     * Reused by every draw call and reset at the start of each, so the path holds only the current
     * call's points.
     */
    private final Path fPath = new Path();

    public LineRenderer() {
        getAppearance().setOutlineColor(0xff2196f3);
    }

    @Override
    protected void draw(Canvas canvas, SeriesPaintInfo info, Series series, int from, int to) {
        fPath.reset();
        boolean started = false;
        for (int i = from; i <= to; i++) {
            final double v = series.getPointAt(i).getValueAt(0);
            if (Double.isNaN(v)) {
                started = false;
                continue;
            }
            final float x = info.getX(series.getFirstScaleIndex() + i);
            final float y = info.getY(v);
            if (started)
                fPath.lineTo(x, y);
            else
                fPath.moveTo(x, y);
            started = true;
        }
        getAppearance().applyOutline(fPaint);
        // Set after applyOutline, so this width replaces any width that applyOutline set.
        fPaint.setStrokeWidth(MiscUtils.dpToPx(1.5f));
        canvas.drawPath(fPath, fPaint);
    }
}
