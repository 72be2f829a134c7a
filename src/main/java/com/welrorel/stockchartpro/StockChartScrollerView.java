/*
 * Draws a small copy of one named series from a StockChartView across its full point range and
 * lays a see-through window over it that marks the chart's current X view range, with a handle at
 * each edge. Dragging a handle or the window writes new view values into the area's X axis range
 * and tells the listener. setup picks the chart and series, and recalc must run after it to fill
 * fSeriesPaintInfo with the series' full X and Y ranges and to mark the series image for redraw.
 * While no drag is active, the window edges come from the axis view values; during a drag they
 * come from the pixel fields fScrollX1 and fScrollX2. Each frame is drawn into one cache bitmap,
 * and the series image comes from a second cache that is redrawn only when recalc has marked it.
 */
package com.welrorel.stockchartpro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.welrorel.stockchart.Appearance;
import com.welrorel.stockchart.Area;
import com.welrorel.stockchart.AxisRange;
import com.welrorel.stockchart.Gradient;
import com.welrorel.stockchart.Series;
import com.welrorel.stockchart.SeriesPaintInfo;
import com.welrorel.stockchart.Side;
import com.welrorel.stockchart.StockChartView;
import com.welrorel.stockchart.Theme;
import org.solnera.utils.DrawingCache;
import com.welrorel.stockchart.utils.MiscUtils;
import com.welrorel.stockchart.utils.PaintUtils;
import com.welrorel.stockchart.utils.SizeF;

public class StockChartScrollerView extends View {
    /**
     * Holds the whole frame, which onDraw draws and then copies to the screen.
     */
    private DrawingCache fCache = new DrawingCache();
    /**
     * Holds only the background, series and outline; drawChartCached reuses it until
     * fNeedResetCache is set again.
     */
    private DrawingCache fChartCache = new DrawingCache();
    private StockChartView fChart;
    private String fSeriesName;
    /**
     * Set by recalc and cleared once drawChart has refilled fChartCache.
     */
    private boolean fNeedResetCache;

    /**
     * Handle size in pixels; drawHandle centres a 10 by 30 box on each window edge at the view's
     * vertical middle.
     */
    private SizeF fHandleSize = new SizeF(10, 30);
    private Appearance fAppearance = new Appearance();
    private Appearance fScrollerAppearance = new Appearance();
    private Appearance fHandleAppearance = new Appearance();
    private final Paint fPaint = new Paint();
    private Side fXAxisSide = Side.BOTTOM;
    private Side fYAxisSide = Side.RIGHT;
    private final SeriesPaintInfo fSeriesPaintInfo = new SeriesPaintInfo();
    private final RectF fBounds = new RectF();
    private final Rect fTempRect = new Rect();
    private final RectF fTempRectF = new RectF();
    private final Point fStartPoint = new Point();
    /**
     * Pixel positions of the two window edges, used only while fScrollType is not NONE; they are
     * not kept in order, so X1 may be right of X2.
     */
    private float fScrollX1 = 0;
    private float fScrollX2 = 0;
    /**
     * SIDE_1 moves fScrollX1, SIDE_2 moves fScrollX2, BETWEEN moves both together, and NONE means
     * the edges are read from the axis.
     */
    private ScrollType fScrollType = ScrollType.NONE;
    private enum ScrollType {
        NONE, SIDE_1, SIDE_2, BETWEEN
    }

    private IEventListener fEventListener;

    public StockChartScrollerView(Context context) {
        super(context);
        fNeedResetCache = false;
        init();
    }

    public StockChartScrollerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        fNeedResetCache = false;
        init();
    }

    public StockChartScrollerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        fNeedResetCache = false;
        init();
    }

    public IEventListener getEventListener() {
        return fEventListener;
    }

    public void setEventListener(IEventListener eventListener) {
        fEventListener = eventListener;
    }

    public void setup(StockChartView chart, String seriesName) {
        fChart = chart;
        fSeriesName = seriesName;
    }

    public RectF getBounds() {
        fBounds.set(0, 0, getWidth(), getHeight());
        return fBounds;
    }

    public SizeF getHandleSize() {
        return fHandleSize;
    }

    public double getMaxX() {
        return fSeriesPaintInfo.X.Max;
    }

    public double getMinX() {
        return fSeriesPaintInfo.X.Min;
    }

    public double getLength() {
        return getMaxX() - getMinX();
    }

    // Returns the scroller window as { max, min } in X axis values
    public double[] getScrollMaxMin() {
        // Example: X from 0 to 100, width 200, edges at 150 and 50 give { 0 + 100 * 0.75, 0 + 100
        // * 0.25 } = { 75, 25 }.
        float x1 = Math.min(fScrollX1, fScrollX2);
        float x2 = Math.max(fScrollX1, fScrollX2);
        float width = getBounds().width();
        double length = fSeriesPaintInfo.X.Max - fSeriesPaintInfo.X.Min;
        return new double[] { fSeriesPaintInfo.X.Min + length * (x2 / width),
                fSeriesPaintInfo.X.Min + length * (x1 / width) };
    }

    public AxisRange getXAxisRange() {
        return getArea().getAxis(getXAxisSide()).getAxisRangeOrGlobalAxisRange();
    }

    public double getMaxViewValueOrAutoValue() {
        return getXAxisRange().getMaxViewValueOrAutoValue();
    }

    public double getMinViewValueOrAutoValue() {
        return getXAxisRange().getMinViewValueOrAutoValue();
    }

    public Side getXAxisSide() {
        return fXAxisSide;
    }

    public void setXAxisSide(Side xAxisSide) {
        fXAxisSide = xAxisSide;
    }

    public Side getYAxisSide() {
        return fYAxisSide;
    }

    public void setYAxisSide(Side yAxisSide) {
        fYAxisSide = yAxisSide;
    }

    public Appearance getAppearance() {
        return fAppearance;
    }

    public Appearance getHandleAppearance() {
        return fHandleAppearance;
    }

    public Appearance getScrollerAppearance() {
        return fScrollerAppearance;
    }

    public void recalc() {
        if (getArea() == null)
            return;

        final AxisRange xRange = new AxisRange();
        // Both ranges are filled only from this series, not from the chart's current view, so the
        // scroller spans all of the series' data.
        xRange.setAuto(false);

        final AxisRange yRange = new AxisRange();
        yRange.setAuto(false);

        final Series series = getSeries();
        // series is not null here, because getArea already returned null for a missing series.
        if (!checkSeries(series))
            return;

        final double[] maxMin = series.getMaxMinPrice2(0, series.getPointCount() - 1);
        // One index of padding on each side; scale indices 0 to 99 give an X range of -1 to 100.
        xRange.expandValues(series.getLastScaleIndex() + 1, series.getFirstScaleIndex() - 1);
        yRange.expandValues(maxMin[0], maxMin[1]);

        fSeriesPaintInfo.X.IsX = true;
        fSeriesPaintInfo.X.Max = xRange.getMaxOrAutoValue();
        fSeriesPaintInfo.X.Min = xRange.getMinOrAutoValue();

        fSeriesPaintInfo.Y.IsX = false;
        fSeriesPaintInfo.Y.Max = yRange.getMaxOrAutoValue();
        fSeriesPaintInfo.Y.Min = yRange.getMinOrAutoValue();

        // No invalidate here, so the new series image appears on the next draw.
        fNeedResetCache = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking removes the pointer index, so a second finger lifting also matches
        // ACTION_POINTER_UP.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        // The touch radius is the hit tolerance around each window edge.
        final int r = (int) MiscUtils.getTouchRadius(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // fScrollType must still be NONE at this point so that getX1 and getX2 read the
                // axis view values, both for the hit test and for seeding the drag fields.
                final ScrollType type = getScrollType(x, y, r);
                fScrollX1 = getX1();
                fScrollX2 = getX2();
                fStartPoint.set(x, y);
                fScrollType = type;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP: {
                // Going back to NONE makes getX1 and getX2 read the axis again, but
                // getScrollMaxMin still uses the final drag positions to set the values.
                fScrollType = ScrollType.NONE;
                updateViewValues();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // fStartPoint is reset on every move, so dx is the step since the previous event,
                // not since the touch began.
                final int dx = x - fStartPoint.x;
                final RectF bounds = getBounds();
                if (fScrollType == ScrollType.SIDE_1) {
                    fScrollX1 += dx;
                    // Each edge is kept within 0 and the right border.
                    if (fScrollX1 < 0)
                        fScrollX1 = 0;
                    else if (fScrollX1 > bounds.right)
                        fScrollX1 = bounds.right;
                } else if (fScrollType == ScrollType.SIDE_2) {
                    fScrollX2 += dx;
                    if (fScrollX2 < 0)
                        fScrollX2 = 0;
                    else if (fScrollX2 > bounds.right)
                        fScrollX2 = bounds.right;
                } else if (fScrollType == ScrollType.BETWEEN) {
                    // The window width is kept when an edge passes a border: edges at 20 and 80
                    // moved by -30 become 0 and 60. After pinning, the edges may swap order, which
                    // getScrollMaxMin and drawScroller handle with min, max and sort.
                    final float delta = Math.abs(fScrollX2 - fScrollX1);
                    fScrollX1 += dx;
                    fScrollX2 += dx;
                    if (fScrollX1 < 0 || fScrollX2 < 0) {
                        fScrollX1 = 0;
                        fScrollX2 = delta;
                    } else if (fScrollX1 > bounds.right || fScrollX2 > bounds.right) {
                        fScrollX2 = bounds.right;
                        fScrollX1 = fScrollX2 - delta;
                    }
                }
                fStartPoint.set(x, y);
                // A purely vertical move does not change the view values and does not redraw.
                if (dx != 0) {
                    updateViewValues();
                    invalidate();
                }
                break;
            }
        }
        return true;
    }

    private void updateViewValues() {
        if (getArea() == null)
            return;
        final AxisRange xAxisRange = getXAxisRange();
        final double[] vals = getScrollMaxMin();
        // The values are passed as max, min to the area's X axis range or to the global range it
        // falls back to.
        xAxisRange.setViewValues(vals[0], vals[1]);
        onViewValuesChanged(vals[0], vals[1]);
    }

    private void onViewValuesChanged(double max, double min) {
        // The listener is read once into a local before the null check and the call.
        final IEventListener listener = fEventListener;
        if (listener != null)
            listener.onViewValuesChanged(max, min);
    }

    private ScrollType getScrollType(int x, int y, int r) {
        final float x1 = getX1();
        final float x2 = getX2();
        final float left = Math.min(x1, x2);
        final float right = Math.max(x1, x2);
        // Touches near a view border grab the edge that lies within r of that border, even if the
        // touch misses it. Example: r 20, left edge 5, touch 15 gives SIDE_1. Then each edge is
        // tried within r, left first, so a window narrower than 2r prefers SIDE_1. A touch inside
        // the window gives BETWEEN, and anything else gives NONE.
        if (left - r < 0 && x < r)
            return ScrollType.SIDE_1;
        if (right + r > getWidth() && x > getWidth() - r)
            return ScrollType.SIDE_2;
        if (left - r <= x && x <= left + r)
            return ScrollType.SIDE_1;
        if (right - r <= x && x <= right + r)
            return ScrollType.SIDE_2;
        if (left < x && x < right)
            return ScrollType.BETWEEN;
        return ScrollType.NONE;
    }

    private boolean checkSeries(Series series) {
        // The series must have points and use the same axis sides as this view; otherwise recalc
        // leaves the ranges alone and drawChart shows only the background.
        if (!series.hasPoints())
            return false;

        if (getXAxisSide() != series.getXAxisSide())
            return false;

        if (getYAxisSide() != series.getYAxisSide())
            return false;

        return true;
    }

    /**
     * When idle, X1 is the pixel of the axis minimum view value and X2 is the pixel of the
     * maximum.
     */
    private float getX1() {
        if (fScrollType != ScrollType.NONE) {
            return fScrollX1;
        }
        return fSeriesPaintInfo.getX(getMinViewValueOrAutoValue());
    }

    private float getX2() {
        if (fScrollType != ScrollType.NONE) {
            return fScrollX2;
        }
        return fSeriesPaintInfo.getX(getMaxViewValueOrAutoValue());
    }

    /**
     * Defaults are set first, then the current theme may replace each of the three appearances.
     */
    private void init() {
        setFocusable(true);
        // Without this, a View may skip onDraw.
        setWillNotDraw(false);

        fAppearance.setFillColors(Color.WHITE);
        fAppearance.setOutlineColor(Color.BLACK);

        // half-transparent blue
        fScrollerAppearance.setPrimaryFillColor(0x800000FF);
        fScrollerAppearance.setOutlineColor(Color.BLUE);

        fHandleAppearance.setGradient(Gradient.LINEAR_HORIZONTAL);
        fHandleAppearance.setPrimaryFillColor(Color.GRAY);
        fHandleAppearance.setSecondaryFillColor(Color.DKGRAY);

        Theme.fillAppearanceFromCurrentTheme(StockChartScrollerView.class, getAppearance());
        Theme.fillAppearanceFromCurrentTheme(StockChartScrollerView.class, "scrollerAppearance", getScrollerAppearance());
        Theme.fillAppearanceFromCurrentTheme(StockChartScrollerView.class, "handleAppearance", getHandleAppearance());
    }

    private void innerDraw(DrawingCache.Params p) {
        if (getArea() == null) {
            drawDummy(p.canvas);
        } else {
            drawChartCached(p.canvas);
            drawScroller(p.canvas);
        }
    }

    private void drawScroller(Canvas canvas) {
        final float x1 = getX1();
        final float x2 = getX2();
        if (x1 == 0 && x2 == 0)
            return;
        fTempRectF.set(x1, 0, x2, getBounds().bottom);
        // Sorting keeps the rectangle valid when X1 is right of X2.
        fTempRectF.sort();
        PaintUtils.drawFullRect(canvas, fPaint, fScrollerAppearance, fTempRectF);
        drawHandle(canvas, x1);
        drawHandle(canvas, x2);
    }

    private void drawHandle(Canvas canvas, float x) {
        final float hw = fHandleSize.width / 2;
        final float hh = fHandleSize.height / 2;
        final float cy = getBounds().centerY();
        fTempRectF.set(x - hw, cy - hh, x + hw, cy + hh);
        // The fill uses the rounded integer rectangle as its gradient bounds.
        fTempRectF.round(fTempRect);
        fHandleAppearance.applyFill(fPaint, fTempRect);
        canvas.drawRoundRect(fTempRectF, 5, 5, fPaint);
    }

    private void drawDummy(Canvas canvas) {
        PaintUtils.drawFullRect(canvas, fPaint, fAppearance, getBounds());
        RectF bounds = getBounds();
        fAppearance.applyText(fPaint);
        canvas.drawText("Scroller: Area is not set!", (bounds.left + bounds.right) / 2, (bounds.top + bounds.bottom) / 2, fPaint);
    }

    private void drawChartCached(Canvas canvas) {
        // getParams gives an offscreen canvas and bitmap; the chart is painted into it only when
        // marked and is otherwise copied as it is.
        final DrawingCache.Params p = fChartCache.getParams(canvas);

        if (fNeedResetCache) {
            drawChart(p.canvas);
            fNeedResetCache = false;
        }

        canvas.drawBitmap(p.bitmap, 0, 0, null);
    }

    private void drawChart(Canvas canvas) {
        RectF bounds = getBounds();
        PaintUtils.fillRect(canvas, fPaint, fAppearance, bounds);
        Series series = getSeries();
        if (!checkSeries(series))
            return;

        // The series is made visible only for this drawing and then set back, so a series hidden
        // in the main chart still shows here.
        final boolean seriesVisible = series.isVisible();
        series.setVisible(true);
        // The paint info maps values onto this view's current pixel size.
        fSeriesPaintInfo.X.Size = bounds.width();
        fSeriesPaintInfo.Y.Size = bounds.height();
        series.draw(canvas, fSeriesPaintInfo);
        series.setVisible(seriesVisible);

        PaintUtils.drawRect(canvas, fPaint, fAppearance, bounds);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        fCache.recycle();
        fChartCache.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        // Without an exact size, the view asks for 100 pixels in each direction, limited by any
        // AT_MOST bound.
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(100, widthSize);
        } else {
            width = 100;
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(100, heightSize);
        } else {
            height = 100;
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The frame is built in fCache's bitmap and then copied to the real canvas in one step.
        final DrawingCache.Params p = fCache.getParams(canvas);
        innerDraw(p);
        canvas.drawBitmap(p.bitmap, 0, 0, null);
    }

    /**
     * Returns null until setup has given a chart.
     */
    protected Series getSeries() {
        if (fChart == null)
            return null;
        return fChart.findSeriesByName(fSeriesName);
    }

    protected Area getArea() {
        final Series series = getSeries();
        if (series == null)
            return null;
        // The area is found through the series' area name, so it depends on setup and the series
        // both being set.
        return fChart.findAreaByName(series.getAreaName());
    }

    /**
     * Gets the new max and min X view values after each horizontal drag step and when a touch
     * ends.
     */
    public interface IEventListener {

        public void onViewValuesChanged(double max, double min);

    }
}
