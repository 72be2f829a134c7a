/*
 * Base for chart drawings anchored by two points in axis values, each with an area name, axis
 * sides, a lock flag and an outline Appearance. While the second point is unset, setFirstPoint
 * fills it too, so a sticker being placed is a single point until setSecondPoint moves it. isValid
 * stays false until the two points differ. Subclasses draw through drawLine and drawHandle, which
 * share one Paint, and all state is written to and read from JSON.
 */
package com.welrorel.stockchartpro.stickers;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.welrorel.stockchart.Appearance;
import com.welrorel.stockchart.SeriesPaintInfo;
import com.welrorel.stockchart.Side;
import com.welrorel.stockchart.utils.JSONSerializable;
import com.welrorel.stockchart.utils.MiscUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A drawing glued to an area by two points in axis values. Stickers are saved by class name, so
 * each subclass needs a public no-arg constructor.
 */
public abstract class AbstractSticker extends JSONSerializable {

    private String fAreaName;
    private Side fHorizontalAxis = Side.BOTTOM;
    private Side fVerticalAxis = Side.RIGHT;
    /**
     * NaN marks an unset point. setFirstPoint and isValid test for it.
     */
    protected double fX1 = Double.NaN, fY1 = Double.NaN, fX2 = Double.NaN, fY2 = Double.NaN;
    private boolean fLocked;
    private final Appearance fAppearance = new Appearance();
    protected final Paint fPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AbstractSticker() {
        fAppearance.setOutlineColor(0xffff8800);
    }

    /**
     * Draws the sticker in plot-relative pixels; a sticker being created may have only its first
     * point set (the second then equals it).
     */
    public abstract void draw(SeriesPaintInfo info, Canvas canvas);

    public String getAreaName() {
        return fAreaName;
    }

    public void setAreaName(String areaName) {
        fAreaName = areaName;
    }

    public Side getHorizontalAxis() {
        return fHorizontalAxis;
    }

    public Side getVerticalAxis() {
        return fVerticalAxis;
    }

    public double getX1() {
        return fX1;
    }

    public double getY1() {
        return fY1;
    }

    public double getX2() {
        return fX2;
    }

    public double getY2() {
        return fY2;
    }

    public double getMidX() {
        return (fX1 + fX2) / 2;
    }

    public double getMidY() {
        return (fY1 + fY2) / 2;
    }

    public void setFirstPoint(double x, double y) {
        fX1 = x;
        fY1 = y;
        // Only while the second point is still NaN; once it is set, later calls move point 1
        // alone.
        if (Double.isNaN(fX2)) {
            fX2 = x;
            fY2 = y;
        }
    }

    public void setSecondPoint(double x, double y) {
        fX2 = x;
        fY2 = y;
    }

    /**
     * False until the two points differ.
     */
    public boolean isValid() {
        // For example, after setFirstPoint(5, 10) alone, point 2 is also (5, 10), so this is
        // false. setSecondPoint(6, 10) then makes it true.
        return !Double.isNaN(fX1) && (fX1 != fX2 || fY1 != fY2);
    }

    public boolean isLocked() {
        return fLocked;
    }

    public void setLocked(boolean locked) {
        fLocked = locked;
    }

    protected void drawLine(Canvas canvas, float x1, float y1, float x2, float y2) {
        // The outline is reapplied on every call, because drawHandle switches the shared paint to
        // fill style and plain colour.
        fAppearance.applyOutline(fPaint);
        // Set after applyOutline, so the 2 dp width replaces any width that applyOutline set.
        fPaint.setStrokeWidth(MiscUtils.dpToPx(2));
        canvas.drawLine(x1, y1, x2, y2, fPaint);
    }

    // A dot showing where a point can be dragged.
    protected void drawHandle(Canvas canvas, float x, float y) {
        // Set explicitly, because the shared paint may still hold the style drawLine left on it.
        fPaint.setStyle(Paint.Style.FILL);
        fPaint.setColor(fAppearance.getOutlineColor());
        canvas.drawCircle(x, y, MiscUtils.dpToPx(4), fPaint);
    }

    @Override
    public void fromJSONObject(JSONObject json) throws JSONException {
        fAreaName = json.getString("areaName");
        // Side.valueOf throws IllegalArgumentException for a name that is not a Side constant.
        fHorizontalAxis = Side.valueOf(json.getString("horizontalAxis"));
        fVerticalAxis = Side.valueOf(json.getString("verticalAxis"));
        fX1 = json.getDouble("x1");
        fY1 = json.getDouble("y1");
        fX2 = json.getDouble("x2");
        fY2 = json.getDouble("y2");
        fLocked = json.getBoolean("locked");
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        final JSONObject r = new JSONObject();
        r.put("areaName", fAreaName);
        r.put("horizontalAxis", fHorizontalAxis.name());
        r.put("verticalAxis", fVerticalAxis.name());
        // org.json's put rejects NaN with a JSONException, so a sticker can be saved only once
        // both of its points are set.
        r.put("x1", fX1);
        r.put("y1", fY1);
        r.put("x2", fX2);
        r.put("y2", fY2);
        r.put("locked", fLocked);
        return r;
    }
}
