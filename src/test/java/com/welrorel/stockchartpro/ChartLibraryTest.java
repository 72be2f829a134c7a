/*
 * Robolectric tests of the chart library on synthetic candles. They check indicator output against
 * hand-worked values, save and load round trips, glyph bitmaps after the id cache is reset, touch
 * handling of a trend-line sticker, scroller shading, and the mapping from values to pixels. chart
 * is the shared builder: it fills a "price" series, sets every indicator to period 3 and
 * recalculates. check and v read results from series whose names are "indicator" plus an id. The
 * geometry tests lay out a 400 by 300 view and render it before they read any axis.
 */
package com.welrorel.stockchartpro;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.welrorel.stockchart.Area;
import com.welrorel.stockchart.Series;
import com.welrorel.stockchart.SeriesPaintInfo;
import com.welrorel.stockchart.Side;
import com.welrorel.stockchart.points.StockPoint;
import com.welrorel.stockchart.renderers.CandlestickRenderer;
import com.welrorel.stockchartpro.indicators.*;
import com.welrorel.stockchartpro.stickers.TrendLineSticker;

import org.json.JSONObject;
import org.junit.Test;
import org.solnera.utils.DrawingCache;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Indicator values worked out by hand; bars have high = close + 1, low = close - 1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChartLibraryTest {

    /**
     * A rises with dips, so each moving-average window differs; B climbs by exactly 1 per bar,
     * which gives constant changes for the oscillators.
     */
    static final double[] A = { 10, 11, 12, 11, 13, 14, 13, 15 }, B = { 1, 2, 3, 4, 5, 6, 7, 8 };
    /**
     * In both windows the values sit at -1, 0 and +1 from the mean: variance (1 + 0 + 1) / 3 =
     * 2/3, so sd is about 0.816.
     */
    static final double S = Math.sqrt(2 / 3.0); // population sd of (10,11,12) and of (14,13,15)

    /**
     * Every indicator is forced to period 3, so its own default is never used; MACD's periodsCount
     * of 20 from JSON is overwritten here as well.
     */
    static StockChartViewPro chart(double[] closes, AbstractIndicator... indicators) {
        StockChartViewPro c = new StockChartViewPro(RuntimeEnvironment.getApplication());
        Series s = c.addArea("price").addSeries(new Series("price", new CandlestickRenderer()));
        // Each bar opens and closes at v, with high v + 1 and low v - 1, so the bar's own range is
        // always 2.
        for (double v : closes) s.getPoints().add(new StockPoint(v, v + 1, v - 1, v, 0));
        for (AbstractIndicator i : indicators) i.setPeriodsCount(3);
        c.getIndicatorManager().getIndicators().addAll(Arrays.asList(indicators));
        // The indicators are added straight to the manager's list and are computed only by this
        // recalc against the price series.
        c.getIndicatorManager().recalc(s);
        return c;
    }

    /** Series indicatorK.ID has these values, the last on the last bar. */
    static void check(StockChartViewPro c, String name, double... expected) {
        Series s = c.findSeriesByName("indicator" + name);
        double[] a = new double[s.getPointCount()];
        for (int i = 0; i < a.length; i++) a[i] = v(c, name, i);
        // A tolerance of 1e-3 absorbs thirds such as 34/3.
        assertArrayEquals(name, expected, a, 1e-3);
        // A last scale index of 7 means every indicator series ends on the eighth bar, the last of
        // the input.
        assertEquals(7, s.getLastScaleIndex());
    }

    static double v(StockChartViewPro c, String name, int i) {
        // Only value 0 of each point is read; other lines of an indicator come as separate series,
        // as 1.500 to 1.502 show.
        return c.findSeriesByName("indicator" + name).getPointAt(i).getValueAt(0);
    }

    static MacdIndicator macd() throws Exception {
        MacdIndicator m = new MacdIndicator();
        // fast 2, slow 3 and signal 2 in its own area; its periodsCount of 20 is later replaced by
        // chart.
        m.fromJSONObject(new JSONObject("{conf:{ownArea:true},valueIndex:0,periodsCount:20,fast:2,slow:3,signal:2}"));
        return m;
    }

    @Test
    public void movingAverages() {
        StockChartViewPro c = chart(A, new SmaIndicator(), new EmaIndicator(), new EnvelopesIndicator(), new BollingerBandsIndicator());
        // SMA(3): (10+11+12)/3, (11+12+11)/3, ...; first value on bar 2
        check(c, "0.10", 11, 34 / 3.0, 12, 38 / 3.0, 40 / 3.0, 14);
        // The first average needs three bars, so it sits on bar 2, and 8 bars give 6 values.
        assertEquals(2, c.findSeriesByName("indicator0.10").getFirstScaleIndex());
        // EMA(3), k = 1/2, seed 11: 11 + (11-11)/2, 11 + (13-11)/2, 12 + (14-12)/2, ...
        check(c, "1.20", 11, 11, 12, 13, 13, 14);
        // Envelopes: SMA -+ 2.5 %; Bollinger: SMA -+ 2 population sd; 6 values each
        assertEquals(11 * 1.025, v(c, "2.600", 0), 1e-9);
        // Lower envelope on bar 7, which is value index 5: SMA 14 times 0.975 = 13.65.
        assertEquals(14 * 0.975, v(c, "2.601", 5), 1e-9);
        // Upper band on bar 2: 11 + 2 × 0.816 ≈ 12.633.
        assertEquals(11 + 2 * S, v(c, "3.100", 0), 1e-9);
        assertEquals(14 - 2 * S, v(c, "3.200", 5), 1e-9);
        // The bands follow the SMA's start, so they also have 6 points.
        assertEquals(6, c.findSeriesByName("indicator3.100").getPointCount());
    }

    @Test
    public void oscillators() throws Exception {
        StockChartViewPro c = chart(B, new RsiIndicator(), macd(), new StochasticIndicator(), new AtrIndicator(), new AdxIndicator());
        // RSI(3) needs three changes after bar 0, so its first value is on bar 3 and 8 bars give 5
        // values.
        check(c, "0.300", 100, 100, 100, 100, 100); // all up: no losses
        // MACD(2,3,2) of a line lags 1/2 and 1 behind it: 1/2; the signal of a constant is itself
        check(c, "1.500", .5, .5, .5, .5, .5, .5);
        // The signal EMA(2) starts one bar after MACD, so it has 5 values.
        check(c, "1.501", .5, .5, .5, .5, .5);
        // Histogram = MACD - signal = 0.5 - 0.5.
        check(c, "1.502", 0, 0, 0, 0, 0);
        // %K over bars i-2..i: (c - (c-3)) / ((c+1) - (c-3)) = 75, then EMA(3) twice
        check(c, "2.1000", 75, 75, 75, 75);
        // The second smoothing begins two bars later than %K, leaving 2 values.
        check(c, "2.1100", 75, 75);
        check(c, "3.400", 2, 2, 2, 2, 2); // every true range is 2
        // +DM 1, -DM 0, TR 2: +DI 50, -DI 0, DX 100
        check(c, "4.2001", 50, 50, 50, 50, 50);
        check(c, "4.2002", 0, 0, 0, 0, 0);
        // ADX smooths DX over another 3 bars, so only 3 values remain.
        check(c, "4.2000", 100, 100, 100);
        // ADX is drawn in its own area.
        assertNotNull(c.findAreaByName("indicator4"));
        // RSI(3) on A: changes +1 +1 -1 | +2: gains 2, losses 1 -> 100 - 100/3;
        // then 2 - 2/3 + 2 and 1 - 1/3 -> ratio 5 -> 100 - 100/6
        c = chart(A, new RsiIndicator());
        // Changes start at bar 1 and RSI(3) at bar 3: 5 values.
        assertEquals(5, c.findSeriesByName("indicator0.300").getPointCount());
        assertEquals(200 / 3.0, v(c, "0.300", 0), 1e-9);
        assertEquals(250 / 3.0, v(c, "0.300", 1), 1e-9);
        // a window with no range (high = low = close) gives %K 0
        c = new StockChartViewPro(RuntimeEnvironment.getApplication());
        Series flat = c.addArea("price").addSeries(new Series("price", new CandlestickRenderer()));
        // Eight identical bars at 5 give a highest high minus lowest low of 0.
        for (int i = 0; i < 8; i++) flat.getPoints().add(new StockPoint(5, 5, 5, 5, 0));
        StochasticIndicator st = new StochasticIndicator();
        st.setPeriodsCount(3);
        c.getIndicatorManager().getIndicators().add(st);
        c.getIndicatorManager().recalc(flat);
        // Tolerance 0: a zero range must give exactly 0, not NaN.
        assertEquals(0, v(c, "0.1100", 0), 0);
    }

    @Test
    public void saveAndLoad() throws Exception {
        BollingerBandsIndicator bb = new BollingerBandsIndicator();
        // Non-default parameters show whether they survive the text round trip: an upper
        // coefficient of 1.5 and a slow K of 2.
        bb.setUpperCoeff(1.5);
        StochasticIndicator st = new StochasticIndicator();
        st.setSlowK(2);
        String saved = chart(A, new SmaIndicator(), bb, macd(), st).saveToString();

        StockChartViewPro c = new StockChartViewPro(RuntimeEnvironment.getApplication());
        c.loadFromString(saved);
        // The loaded chart must save to the same text, so every field that is written is also read
        // back.
        assertEquals(saved, c.saveToString());
        // MACD, third in the list and configured with ownArea, owns the second area, right after
        // price.
        assertEquals("indicator2", c.getAreas().get(1).getName());
        // The Bollinger series, second in the list, stays on the price area.
        assertEquals("price", c.findSeriesByName("indicator1.200").getAreaName());
        // The stochastic series, fourth in the list, has its own area.
        assertEquals("indicator3", c.findSeriesByName("indicator3.1100").getAreaName());
        List<AbstractIndicator> l = c.getIndicatorManager().getIndicators();
        assertEquals("[3, 3, 1.50, 2.00, 2, 3, 2, 2,  3]", l.toString()); // periods and parameters
        assertTrue(l.get(0) instanceof SmaIndicator && l.get(2) instanceof MacdIndicator);
    }

    @Test
    public void glyphKeepsItsBitmapInANewProcess() throws Exception {
        StockChartViewPro c = chart(A);
        Glyph g = new Glyph("price");
        // A one-pixel red bitmap, so the restored glyph can be told apart from the blue one by
        // colour.
        g.setBitmap(Bitmap.createBitmap(new int[] { Color.RED }, 1, 1, Bitmap.Config.ARGB_8888));
        c.getGlyphs().add(g);
        String saved = c.saveToString();
        // a new process: the cache starts empty and another bitmap takes id 1
        for (String f : new String[] { "fGlyphToId", "fIdToGlyph", "fIdToBitmap" })
            ReflectionHelpers.<Map<?, ?>>getStaticField(GlyphCache.class, f).clear();
        // Clearing the three maps and resetting the counter through reflection imitates an empty
        // cache; the blue bitmap then takes the id the saved text refers to.
        ReflectionHelpers.setStaticField(GlyphCache.class, "fId", 0);
        GlyphCache.putBitmap(Bitmap.createBitmap(new int[] { Color.BLUE }, 1, 1, Bitmap.Config.ARGB_8888));
        c.loadFromString(saved);
        // Red after loading shows that the saved text restores its own bitmap rather than whatever
        // now holds that id in the cache.
        assertEquals(Color.RED, c.getGlyphs().get(0).getBitmap().getPixel(0, 0));
    }

    @Test
    public void stickerEditStartsOnlyWithAPressOnItsHandle() {
        StockChartViewPro c = chart(A);
        // Layout and one render give the axes pixel sizes before any coordinates are computed.
        c.layout(0, 0, 400, 300);
        c.toBitmap();
        TrendLineSticker t = new TrendLineSticker();
        t.setAreaName("price");
        t.setFirstPoint(2, 12);
        t.setSecondPoint(5, 14);
        c.getStickers().add(t);
        Area a = c.findAreaByName("price");
        SeriesPaintInfo p = new SeriesPaintInfo();
        // p maps a bar index and price to pixels inside the plot; adding r.left and r.top turns
        // them into view coordinates.
        p.loadFrom(a.getAxis(Side.BOTTOM), a.getAxis(Side.RIGHT));
        RectF r = new RectF();
        a.getPlot().getAbsoluteBounds(r);
        float x = r.left + p.getX(2), y = r.top + p.getY(12);
        // a pan that passes over the first point's handle leaves the sticker where it is
        touch(c, MotionEvent.ACTION_DOWN, r.left + p.getX(7), y);
        touch(c, MotionEvent.ACTION_MOVE, x, y);
        touch(c, MotionEvent.ACTION_MOVE, x - 30, y);
        touch(c, MotionEvent.ACTION_UP, x - 30, y);
        // X1 is unchanged: a handle crossed during a pan is ignored.
        assertEquals(2, t.getX1(), 0);
        // a press on the handle drags it
        touch(c, MotionEvent.ACTION_DOWN, x, y);
        touch(c, MotionEvent.ACTION_MOVE, x - 30, y);
        touch(c, MotionEvent.ACTION_UP, x - 30, y);
        // Dragging 30 px left moves only the first point; the second stays on bar 5.
        assertTrue(t.getX1() < 2);
        assertEquals(5, t.getX2(), 0);
    }

    static void touch(StockChartViewPro c, int action, float x, float y) {
        // Down time, event time and meta state are all 0; the event goes straight to the view's
        // handler.
        c.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void scrollerHandlesAreShaded() {
        StockChartViewPro c = chart(A);
        c.layout(0, 0, 400, 300);
        c.toBitmap();
        StockChartScrollerView s = new StockChartScrollerView(RuntimeEnvironment.getApplication());
        s.setup(c, "price");
        s.layout(0, 0, 360, 60);
        s.recalc();
        Canvas screen = new Canvas(Bitmap.createBitmap(360, 60, Bitmap.Config.ARGB_8888));
        s.draw(screen);
        // the handles are painted in the scroller's cache, with the gradient across each handle
        Canvas cache = ReflectionHelpers.<DrawingCache>getField(s, "fCache").getParams(screen).canvas;
        // Only the last round rect drawn is checked, so a handle must be the last rounded shape
        // drawn into the cache canvas.
        assertTrue(shadowOf(cache).getLastDrawnRoundRect().paint.getShader() instanceof LinearGradient);
    }

    @Test
    public void valuesToPixels() {
        StockChartViewPro c = chart(A);
        c.layout(0, 0, 400, 300);
        c.toBitmap();
        Area a = c.findAreaByName("price");
        SeriesPaintInfo p = new SeriesPaintInfo();
        p.loadFrom(a.getAxis(Side.BOTTOM), a.getAxis(Side.RIGHT));
        // X: bars 0..7 plus one each side; Y: lows 9..highs 16 plus 5 %
        assertEquals(-1, p.X.Min, 0);
        assertEquals(8, p.X.Max, 0);
        // Lows 9 to highs 16 span 7; 5 % of 7 is 0.35 on each side, giving 8.65..16.35.
        assertEquals(8.65, p.Y.Min, 1e-9);
        assertEquals(16.35, p.Y.Max, 1e-9);
        assertEquals(0, p.getX(-1), 1e-3);
        // 3.5 is the midpoint of -1..8.
        assertEquals(p.X.Size / 2, p.getX(3.5), 1e-3);
        assertEquals(p.Y.Size, p.getY(8.65), 1e-3); // Y flipped: the minimum at the bottom
        assertEquals(0, p.getY(16.35), 1e-3);
        // 16.35 - 14.425 = 1.925, a quarter of the 7.7 span, measured down from the top.
        assertEquals(p.Y.Size / 4, p.getY(14.425), 1e-3);
        // With false the coordinate is taken relative to the plot, so getX(5) maps back to bar 5.
        assertEquals(5, a.getValueByCoordinate(Side.BOTTOM, p.getX(5), false), 1e-3);
        RectF r = new RectF();
        a.getPlot().getAbsoluteBounds(r);
        // The X axis size equals the plot width, so the X mapping has no inner margin.
        assertEquals(r.width(), p.X.Size, 0);
        // With true the coordinate includes the plot's top offset; the pixel for 15 maps back to
        // 15.
        assertEquals(15, a.getValueByCoordinate(Side.RIGHT, r.top + p.getY(15), true), 1e-3);
    }
}
