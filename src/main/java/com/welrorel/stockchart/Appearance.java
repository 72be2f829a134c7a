/*
 * Holds the colours a chart element paints with and loads them onto a shared Paint. Each apply
 * method sets the style, shader and colour itself, so state left by an earlier call does not carry
 * into the next shape. The four colours round-trip through JSON under fill1, fill2, outline and
 * text.
 */
package com.welrorel.stockchart;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;

import com.welrorel.stockchart.utils.JSONSerializable;
import com.welrorel.stockchart.utils.MiscUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fill, outline and text colours of a chart element.
 */
public class Appearance extends JSONSerializable {

    private int fPrimaryFillColor = Color.WHITE;
    private int fSecondaryFillColor = Color.WHITE;
    private int fOutlineColor = Color.BLACK;
    private int fTextColor = Color.BLACK;
    /**
     * Fixed at construction from 11 dp and has no setter; axis label spacing and area layout both
     * scale from it.
     */
    private final float fTextSize = MiscUtils.dpToPx(11);
    private Gradient fGradient = Gradient.NONE;

    /**
     * Sets both fill colours, so a LINEAR_HORIZONTAL gradient with this fill looks flat.
     */
    public void setFillColors(int color) {
        fPrimaryFillColor = color;
        fSecondaryFillColor = color;
    }

    public int getPrimaryFillColor() {
        return fPrimaryFillColor;
    }

    public void setPrimaryFillColor(int color) {
        fPrimaryFillColor = color;
    }

    public int getSecondaryFillColor() {
        return fSecondaryFillColor;
    }

    public void setSecondaryFillColor(int color) {
        fSecondaryFillColor = color;
    }

    public int getOutlineColor() {
        return fOutlineColor;
    }

    public void setOutlineColor(int color) {
        fOutlineColor = color;
    }

    public void setTextColor(int color) {
        fTextColor = color;
    }

    public float getTextSize() {
        return fTextSize;
    }

    public void setGradient(Gradient gradient) {
        fGradient = gradient;
    }

    /**
     * A gradient runs across the rectangle; with an empty rectangle the primary colour is used.
     */
    public void applyFill(Paint paint, Rect rect) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fPrimaryFillColor);
        // When a shader is set it overrides the colour. With NONE or an empty rectangle it is
        // cleared to null, so a gradient from an earlier fill does not stay on the Paint. The
        // gradient varies only along x and clamps beyond the rectangle's edges.
        paint.setShader(fGradient == Gradient.LINEAR_HORIZONTAL && !rect.isEmpty()
                ? new LinearGradient(rect.left, 0, rect.right, 0, fPrimaryFillColor, fSecondaryFillColor, Shader.TileMode.CLAMP)
                : null);
    }

    public void applyOutline(Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        // Cleared so that an outline drawn after a gradient fill is not painted with that
        // gradient.
        paint.setShader(null);
        paint.setColor(fOutlineColor);
        paint.setStrokeWidth(1);
    }

    public void applyText(Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        paint.setAntiAlias(true);
        paint.setColor(fTextColor);
        paint.setTextSize(fTextSize);
    }

    @Override
    public void fromJSONObject(JSONObject json) throws JSONException {
        // Every key must be present, or getInt throws JSONException; colours read before the
        // failing key have already changed.
        fPrimaryFillColor = json.getInt("fill1");
        fSecondaryFillColor = json.getInt("fill2");
        fOutlineColor = json.getInt("outline");
        fTextColor = json.getInt("text");
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        final JSONObject r = new JSONObject();
        r.put("fill1", fPrimaryFillColor);
        r.put("fill2", fSecondaryFillColor);
        r.put("outline", fOutlineColor);
        r.put("text", fTextColor);
        return r;
    }
}
