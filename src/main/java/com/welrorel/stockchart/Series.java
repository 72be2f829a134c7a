/*
 * Holds one series' points and the axis sides it uses, and hands them to its renderer for drawing.
 * Area.updateAutoRanges calls getMaxMinPrice2 over the visible point indices to fit the Y axis.
 * StockChartView uses the first and last scale indices to set the full X range. The JSON form
 * holds the name, visibility, axis sides, the renderer's class name and the renderer's appearance.
 */
package com.welrorel.stockchart;

import android.graphics.Canvas;

import com.welrorel.stockchart.points.AbstractPoint;
import com.welrorel.stockchart.renderers.AbstractRenderer;
import com.welrorel.stockchart.utils.JSONSerializable;
import com.welrorel.stockchart.utils.Reflection;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Points drawn by one renderer. Point i sits at scale index getFirstScaleIndex() + i on the X
 * axis. Points are not saved to JSON.
 */
public class Series extends JSONSerializable {

    public interface IPointAdapter {
        int getPointCount();

        AbstractPoint getPointAt(int index);
    }

    private final String fName;
    /**
     * Set by Area.addSeries; null until the series is added to an area.
     */
    Area fArea;
    private AbstractRenderer fRenderer;
    private boolean fVisible = true;
    /**
     * By default a series sits on the bottom and right axes, which are the ones Axis.draw labels.
     */
    private Side fXAxisSide = Side.BOTTOM;
    private Side fYAxisSide = Side.RIGHT;
    private final ArrayList<AbstractPoint> fPoints = new ArrayList<AbstractPoint>();
    private int fFirstScaleIndex = 0;

    public Series(String name, AbstractRenderer renderer) {
        fName = name;
        fRenderer = renderer;
    }

    public String getName() {
        return fName;
    }

    public String getAreaName() {
        return fArea == null ? null : fArea.getName();
    }

    public AbstractRenderer getRenderer() {
        return fRenderer;
    }

    public boolean isVisible() {
        return fVisible;
    }

    public void setVisible(boolean visible) {
        fVisible = visible;
    }

    public Side getXAxisSide() {
        return fXAxisSide;
    }

    public Side getYAxisSide() {
        return fYAxisSide;
    }

    public ArrayList<AbstractPoint> getPoints() {
        return fPoints;
    }

    public int getPointCount() {
        return fPoints.size();
    }

    public AbstractPoint getPointAt(int index) {
        return fPoints.get(index);
    }

    public boolean hasPoints() {
        return !fPoints.isEmpty();
    }

    public int getFirstScaleIndex() {
        return fFirstScaleIndex;
    }

    public void setFirstScaleIndex(int index) {
        fFirstScaleIndex = index;
    }

    /**
     * With no points this is one below the first scale index.
     */
    public int getLastScaleIndex() {
        return fFirstScaleIndex + fPoints.size() - 1;
    }

    /**
     * Returns { max, min } of the points fromIdx..toIdx (point indices); NaN values are skipped.
     */
    public double[] getMaxMinPrice2(int fromIdx, int toIdx) {
        // Comparisons with NaN are false, which is how NaN values get skipped. If fromIdx > toIdx
        // the result is { -infinity, +infinity }. Indices outside 0..getPointCount() - 1 make
        // ArrayList.get throw.
        double max = Double.NEGATIVE_INFINITY, min = Double.POSITIVE_INFINITY;
        for (int i = fromIdx; i <= toIdx; i++) {
            final double[] maxMin = fPoints.get(i).getMaxMin();
            if (maxMin[0] > max)
                max = maxMin[0];
            if (maxMin[1] < min)
                min = maxMin[1];
        }
        return new double[] { max, min };
    }

    public void draw(Canvas canvas, SeriesPaintInfo info) {
        // A hidden series is not drawn, and Area.updateAutoRanges also leaves it out of the Y fit.
        if (fVisible)
            fRenderer.draw(canvas, info, this);
    }

    @Override
    public void fromJSONObject(JSONObject json) throws JSONException {
        fVisible = json.getBoolean("visible");
        // An unknown side name makes Side.valueOf throw IllegalArgumentException.
        fXAxisSide = Side.valueOf(json.getString("xAxis"));
        fYAxisSide = Side.valueOf(json.getString("yAxis"));
        // The renderer is replaced by what Reflection.newInstance returns for the stored class
        // name, and that renderer's appearance is then loaded. The name stays the one given to the
        // constructor.
        fRenderer = (AbstractRenderer) Reflection.newInstance(json.getString("renderer"));
        fRenderer.getAppearance().fromJSONObject(json.getJSONObject("appearance"));
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        final JSONObject r = new JSONObject();
        r.put("name", fName);
        r.put("visible", fVisible);
        r.put("xAxis", fXAxisSide.name());
        r.put("yAxis", fYAxisSide.name());
        // A null renderer makes this throw NullPointerException.
        r.put("renderer", fRenderer.getClass().getName());
        r.put("appearance", fRenderer.getAppearance().toJSONObject());
        return r;
    }
}
