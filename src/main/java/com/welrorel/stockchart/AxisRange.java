package com.welrorel.stockchart;

import com.welrorel.stockchart.utils.JSONSerializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A value range that is either automatic (set by the chart from its data) or manual (grown with
 * expandValues), plus an optional view window that falls back to the whole range.
 */
public class AxisRange extends JSONSerializable {

    private boolean fAuto = true;
    /**
     * Starts out empty (max < min), so the first expandValues sets both ends.
     */
    private double fMax = Double.NEGATIVE_INFINITY;
    private double fMin = Double.POSITIVE_INFINITY;
    private double fAutoMax = 1;
    private double fAutoMin = 0;
    private double fViewMax = Double.NaN;
    private double fViewMin = Double.NaN;

    public void setAuto(boolean auto) {
        fAuto = auto;
    }

    /**
     * Only grows the range; nothing here shrinks it except fromJSONObject.
     */
    public void expandValues(double max, double min) {
        fMax = Math.max(fMax, max);
        fMin = Math.min(fMin, min);
    }

    /**
     * Set by the chart while drawing. It stays at 0..1 until then.
     */
    void setAutoValues(double max, double min) {
        fAutoMax = max;
        fAutoMin = min;
    }

    public double getMaxOrAutoValue() {
        return fAuto ? fAutoMax : fMax;
    }

    public double getMinOrAutoValue() {
        return fAuto ? fAutoMin : fMin;
    }

    /**
     * NaN values remove the view window.
     */
    public void setViewValues(double max, double min) {
        fViewMax = max;
        fViewMin = min;
    }

    public double getMaxViewValueOrAutoValue() {
        return Double.isNaN(fViewMax) ? getMaxOrAutoValue() : fViewMax;
    }

    public double getMinViewValueOrAutoValue() {
        return Double.isNaN(fViewMin) ? getMinOrAutoValue() : fViewMin;
    }

    @Override
    public void fromJSONObject(JSONObject json) throws JSONException {
        fAuto = json.getBoolean("auto");
        // Missing keys restore the unset state. Auto values are not saved and are refitted on the
        // next draw.
        fMax = json.optDouble("max", Double.NEGATIVE_INFINITY);
        fMin = json.optDouble("min", Double.POSITIVE_INFINITY);
        fViewMax = json.optDouble("viewMax", Double.NaN);
        fViewMin = json.optDouble("viewMin", Double.NaN);
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        final JSONObject r = new JSONObject();
        r.put("auto", fAuto);
        // JSON has no infinities or NaN, so unset values are left out.
        if (fMax >= fMin) {
            r.put("max", fMax);
            r.put("min", fMin);
        }
        // A view window with only one end set is not saved.
        if (!Double.isNaN(fViewMax) && !Double.isNaN(fViewMin)) {
            r.put("viewMax", fViewMax);
            r.put("viewMin", fViewMin);
        }
        return r;
    }
}
