/*
 * Hosts the stacked areas and the X range they share, and drives both drawing and touch. Each
 * onDraw fills the background, lays the areas out from the current height, refits the full X range
 * to the series' scale indices, and then lets each area refit its Y axes and draw. Touch input
 * only moves the view window of the shared X range: one finger pans it and two fingers scale it.
 * Each change is clamped, reported to the listener and followed by a redraw.
 */
package com.welrorel.stockchart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.welrorel.stockchart.utils.CustomObjects;
import com.welrorel.stockchart.utils.PaintUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A stock chart: areas stacked top to bottom (the first one three times as high as the others),
 * all sharing one X range of scale indices, which the user pans with one finger and zooms with
 * two.
 */
public class StockChartView extends View {

    /**
     * The user has panned or zoomed the X axis. [Arg: the global X AxisRange]
     */
    public static final int EVENT_VIEW_VALUES_CHANGED = 1;

    /**
     * Smallest visible window width in scale indices, unless the full range itself is narrower.
     */
    private static final int MIN_VIEW_BARS = 5;
    private static int sObjectId = 0;

    public static class HitTestInfo {
        public Object element;
        public Object object;
    }

    public interface IEventListener {
        void onChartEvent(StockChartView chart, int event, Object arg);
    }

    public interface ILabelFormatter {
        String format(double value);
    }

    protected final HitTestInfo fInnerHitTestInfo = new HitTestInfo();
    protected final RectF fTempRectF = new RectF();
    protected final PointF fTempPointF = new PointF();
    protected final CustomObjects fCustomObjects = new CustomObjects();

    private final ArrayList<Area> fAreas = new ArrayList<Area>();
    private final AxisRange fGlobalAxisRange = new AxisRange();
    private final Appearance fAppearance = new Appearance();
    private final Paint fPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private AbstractFactory fFactory;
    private IEventListener fEventListener;
    private ILabelFormatter fXLabelFormatter;

    private int fTouchMode; // 0 none, 1 pan, 2 zoom
    /**
     * X of the previous pan event; each move pans by the distance from it.
     */
    private float fLastX;
    /**
     * Finger distance and window are captured when the second finger goes down, so zooming scales
     * from this snapshot rather than from the last move.
     */
    private float fZoomDistance;
    private double fZoomMax, fZoomMin;

    public StockChartView(Context context) {
        super(context);
        init();
    }

    public StockChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        fAppearance.setOutlineColor(0xffcccccc);
        fAppearance.setTextColor(0xff444444);
    }

    public static synchronized int newObjectID() {
        // Pre-increment makes the first ID 1; synchronized on the class so that concurrent callers
        // get distinct values.
        return ++sObjectId;
    }

    protected AbstractFactory createFactory() {
        return new DefaultFactory();
    }

    AbstractFactory getFactory() {
        // Created on first use, at the latest by the first addArea, and reused afterwards.
        if (fFactory == null)
            fFactory = createFactory();
        return fFactory;
    }

    /**
     * Background (fill), grid and borders (outline) and labels (text).
     */
    public Appearance getAppearance() {
        return fAppearance;
    }

    /**
     * The X range shared by every area; its view values are the visible window.
     */
    public AxisRange getGlobalAxisRange() {
        return fGlobalAxisRange;
    }

    public void setEventListener(IEventListener listener) {
        fEventListener = listener;
    }

    /**
     * Turns scale indices into X axis labels; a null label is not drawn.
     */
    public void setXLabelFormatter(ILabelFormatter formatter) {
        fXLabelFormatter = formatter;
    }

    String formatX(double value) {
        // Without a formatter the value is rounded to the nearest whole number, so 12.6 shows as
        // 13.
        return fXLabelFormatter != null ? fXLabelFormatter.format(value) : String.valueOf(Math.round(value));
    }

    public ArrayList<Area> getAreas() {
        return fAreas;
    }

    public Area addArea(String name) {
        final Area area = new Area(this, name);
        fAreas.add(area);
        return area;
    }

    public Area findAreaByName(String name) {
        for (Area a : fAreas)
            if (a.getName().equals(name))
                return a;
        return null;
    }

    public Series findSeriesByName(String name) {
        for (Area a : fAreas)
            for (Series s : a.getSeries())
                if (s.getName().equals(name))
                    return s;
        return null;
    }

    /**
     * Sets element to the plot or axis under (x, y), or leaves it null.
     */
    public void getHitTestInfo(HitTestInfo info, int x, int y, int radius, int flags) {
        info.element = null;
        info.object = null;
        for (Area a : fAreas) {
            // Areas are tried in order and, within each area, the plot before its axes; the first
            // rectangle containing the point wins.
            if (a.getPlot().fBounds.contains(x, y)) {
                info.element = a.getPlot();
                return;
            }
            for (Side side : Side.values()) {
                if (a.getAxis(side).fBounds.contains(x, y)) {
                    info.element = a.getAxis(side);
                    return;
                }
            }
        }
    }

    /**
     * Removes all areas and the view window.
     */
    public void reset() {
        fAreas.clear();
        // NaN clears the window so the full range shows again; the auto values stay until a series
        // with points is drawn.
        fGlobalAxisRange.setViewValues(Double.NaN, Double.NaN);
        invalidate();
    }

    public JSONObject save() throws JSONException {
        final JSONObject r = new JSONObject();
        final JSONArray areas = new JSONArray();
        for (Area a : fAreas)
            areas.put(a.toJSONObject());
        r.put("areas", areas);
        r.put("xRange", fGlobalAxisRange.toJSONObject());
        return r;
    }

    public void load(JSONObject json) throws JSONException {
        // Areas are cleared before parsing, so a JSONException partway through leaves only the
        // areas read so far.
        fAreas.clear();
        final JSONArray areas = json.getJSONArray("areas");
        for (int i = 0; i < areas.length(); i++) {
            final JSONObject o = areas.getJSONObject(i);
            addArea(o.getString("name")).fromJSONObject(o);
        }
        // Only the manual and view values come from JSON; the auto values are recomputed on the
        // next draw.
        fGlobalAxisRange.fromJSONObject(json.getJSONObject("xRange"));
        invalidate();
    }

    public String saveToString() throws JSONException {
        return save().toString();
    }

    public void loadFromString(String s) throws JSONException {
        load(new JSONObject(s));
    }

    protected void onChartEvent(int event, Object arg) {
        final IEventListener listener = fEventListener;
        if (listener != null)
            listener.onChartEvent(this, event, arg);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        fTempRectF.set(0, 0, getWidth(), getHeight());
        PaintUtils.fillRect(canvas, fPaint, fAppearance, fTempRectF);
        // Layout runs on every draw because area heights come from the current view height. The X
        // auto range is updated before the areas draw because their Y fitting reads the visible X
        // window.
        layoutAreas();
        updateXAutoRange();
        for (Area a : fAreas)
            a.draw(canvas, fPaint);
    }

    private void layoutAreas() {
        final int n = fAreas.size();
        final float textSize = fAppearance.getTextSize();
        final float axisWidth = textSize * 5.5f;
        final float axisHeight = textSize * 1.6f;
        // Height is shared out in n + 2 units: three for the first area and one for each other,
        // and the last area also gets the bottom axis strip. With height 560, axis height 40 and
        // three areas, the unit is 520 / 5 = 104, giving 0..312, 312..416 and 416..560.
        final float unit = (getHeight() - axisHeight) / (n + 2);
        float top = 0;
        for (int i = 0; i < n; i++) {
            final boolean last = i == n - 1;
            final float bottom = top + unit * (i == 0 ? 3 : 1) + (last ? axisHeight : 0);
            fAreas.get(i).layout(0, top, getWidth(), bottom, axisWidth, last ? axisHeight : 0, textSize / 2);
            top = bottom;
        }
    }

    // The full X range runs one scale index beyond the series at each end.
    private void updateXAutoRange() {
        double max = Double.NEGATIVE_INFINITY, min = Double.POSITIVE_INFINITY;
        for (Area a : fAreas) {
            for (Series s : a.getSeries()) {
                if (!s.hasPoints())
                    continue;
                // Pads one scale index on each side: 100 points from index 0 give -1..100.
                max = Math.max(max, s.getLastScaleIndex() + 1);
                min = Math.min(min, s.getFirstScaleIndex() - 1);
            }
        }
        if (max > min)
            fGlobalAxisRange.setAutoValues(max, min);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final AxisRange r = fGlobalAxisRange;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                fTouchMode = 1;
                fLastX = event.getX();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a zoom; a third finger does not restart it.
                if (event.getPointerCount() == 2) {
                    fTouchMode = 2;
                    // At least 10 px, so a pinch that starts with the fingers together does not
                    // later divide by a tiny distance.
                    fZoomDistance = Math.max(10, Math.abs(event.getX(0) - event.getX(1)));
                    fZoomMax = r.getMaxViewValueOrAutoValue();
                    fZoomMin = r.getMinViewValueOrAutoValue();
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                // The first area's plot width converts pixels to values; with no areas, or before
                // the first layout, moves are ignored.
                final float width = fAreas.isEmpty() ? 0 : fAreas.get(0).getPlot().fBounds.width();
                if (width <= 0)
                    break;
                if (fTouchMode == 1 && event.getX() != fLastX) {
                    final double max = r.getMaxViewValueOrAutoValue(), min = r.getMinViewValueOrAutoValue();
                    // Dragging right moves the window to lower values. With a 500 px plot and a
                    // 0..100 window, a 50 px drag gives dv = 10 and asks for -10..90, which
                    // setXViewValues then clamps.
                    final double dv = (event.getX() - fLastX) / width * (max - min);
                    fLastX = event.getX();
                    setXViewValues(max - dv, min - dv);
                } else if (fTouchMode == 2 && event.getPointerCount() >= 2) {
                    // The window scales by start distance over current distance, around the centre
                    // captured at the start. From 100..200 with fingers 200 px apart, spreading to
                    // 400 px gives half = 100 * 200 / 400 / 2 = 25, so the window becomes
                    // 125..175.
                    final double half = (fZoomMax - fZoomMin) * fZoomDistance
                            / Math.max(10, Math.abs(event.getX(0) - event.getX(1))) / 2;
                    final double center = (fZoomMax + fZoomMin) / 2;
                    setXViewValues(center + half, center - half);
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting any finger ends the gesture; panning resumes only with a new
                // ACTION_DOWN.
                fTouchMode = 0;
                break;
        }
        return true;
    }

    // Keeps the window inside the full range and at least MIN_VIEW_BARS wide.
    private void setXViewValues(double max, double min) {
        final AxisRange r = fGlobalAxisRange;
        final double lo = r.getMinOrAutoValue(), hi = r.getMaxOrAutoValue();
        // The width is at least MIN_VIEW_BARS but never more than the full range, and the window
        // then slides to fit inside it. With a full range of -1..101, a request for -10..90 keeps
        // width 100 and moves to -1..99.
        final double span = Math.min(hi - lo, Math.max(max - min, MIN_VIEW_BARS));
        min = Math.max(lo, Math.min(min, hi - span));
        r.setViewValues(min + span, min);
        onChartEvent(EVENT_VIEW_VALUES_CHANGED, r);
        invalidate();
    }

}
