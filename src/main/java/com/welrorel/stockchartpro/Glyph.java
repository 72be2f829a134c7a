/*
 * Keeps a glyph's position, the axes it is measured on and the area it belongs to, while the
 * bitmap itself lives in GlyphCache under an integer id. To draw, the glyph asks the cache for the
 * bitmap and places it at the point mapped through the given paint info. Saving writes both the id
 * and the encoded bitmap, and loading prefers the encoded bitmap when it is present.
 */
package com.welrorel.stockchartpro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.welrorel.stockchart.SeriesPaintInfo;
import com.welrorel.stockchart.Side;
import com.welrorel.stockchart.utils.PaintUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bitmap marker drawn on a plot area at a given point of its axes.
 */
public class Glyph {

    private Side fHorizontalAxis = Side.BOTTOM;
    private Side fVerticalAxis = Side.RIGHT;
    protected double fX;
    protected double fY;
    private final Paint fPaint = new Paint();
    /**
     * GlyphCache never issues Integer.MIN_VALUE, because its ids start at 1, so a glyph with no
     * bitmap set draws nothing.
     */
    private int fBitmapId = Integer.MIN_VALUE;
    private String fAreaName;

    public Glyph() {
    }

    public Glyph(String areaName) {
        fAreaName = areaName;
    }

    public void setBitmap(Bitmap bitmap) {
        // Equal encoded bitmaps share one id, so setting the same image on several glyphs stores
        // it only once.
        fBitmapId = GlyphCache.putBitmap(bitmap);
    }

    public Bitmap getBitmap() {
        return GlyphCache.getBitmap(fBitmapId);
    }

    public void draw(SeriesPaintInfo info, Canvas canvas) {
        final Bitmap bitmap = getBitmap();
        // Skipped when the id has no cached string, for example before any bitmap is set.
        if (bitmap != null)
            PaintUtils.drawBitmap(canvas, fPaint, bitmap, info.getX(fX), info.getY(fY));
    }

    public void fromJSONObject(JSONObject json) throws JSONException {
        // The encoded bitmap is saved with the glyph and put into the static GlyphCache again,
        // since the saved id only holds while that cache does.
        fBitmapId = json.has("bitmap") ? GlyphCache.put(json.getString("bitmap")) : json.getInt("bitmapId");
        fAreaName = json.getString("areaName");
        fX = json.getDouble("x");
        fY = json.getDouble("y");
        // Axis sides are read back by enum name with Side.valueOf, which throws
        // IllegalArgumentException for an unknown name.
        fHorizontalAxis = Side.valueOf(json.getString("horizontalAxis"));
        fVerticalAxis = Side.valueOf(json.getString("verticalAxis"));
    }

    public JSONObject toJSONObject() throws JSONException {
        final JSONObject root = new JSONObject();
        root.put("bitmapId", fBitmapId);
        // With no cached string the value is null, so org.json leaves the key out and loading
        // falls back to bitmapId.
        root.put("bitmap", GlyphCache.get(fBitmapId));
        root.put("areaName", fAreaName);
        root.put("horizontalAxis", fHorizontalAxis);
        root.put("verticalAxis", fVerticalAxis);
        root.put("x", fX);
        root.put("y", fY);
        return root;
    }

    public String getAreaName() {
        return fAreaName;
    }

    public void setAreaName(String areaName) {
        fAreaName = areaName;
    }

    public void setX(double x) {
        fX = x;
    }

    public void setY(double y) {
        fY = y;
    }

    public double getX() {
        return fX;
    }

    public double getY() {
        return fY;
    }

    public Side getHorizontalAxis() {
        return fHorizontalAxis;
    }

    public void setHorizontalAxis(Side axis) {
        fHorizontalAxis = axis;
    }

    public Side getVerticalAxis() {
        return fVerticalAxis;
    }

    public void setVerticalAxis(Side axis) {
        fVerticalAxis = axis;
    }

}
