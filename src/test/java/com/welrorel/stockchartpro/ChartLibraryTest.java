package com.welrorel.stockchartpro;

import android.app.Application;
import android.graphics.RectF;

import com.welrorel.stockchart.Area;
import com.welrorel.stockchart.Series;
import com.welrorel.stockchart.SeriesPaintInfo;
import com.welrorel.stockchart.Side;
import com.welrorel.stockchart.points.StockPoint;
import com.welrorel.stockchart.renderers.CandlestickRenderer;
import com.welrorel.stockchartpro.indicators.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/** Indicator values worked out by hand; bars have high = close + 1, low = close - 1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChartLibraryTest {

    static final double[] A = { 10, 11, 12, 11, 13, 14, 13, 15 }, B = { 1, 2, 3, 4, 5, 6, 7, 8 };
    static final double S = Math.sqrt(2 / 3.0); // population sd of (10,11,12) and of (14,13,15)

    static StockChartViewPro chart(double[] closes, AbstractIndicator... indicators) {
        StockChartViewPro c = new StockChartViewPro(RuntimeEnvironment.getApplication());
        Series s = c.addArea("price").addSeries(new Series("price", new CandlestickRenderer()));
        for (double v : closes) s.getPoints().add(new StockPoint(v, v + 1, v - 1, v, 0));
        for (AbstractIndicator i : indicators) i.setPeriodsCount(3);
        c.getIndicatorManager().getIndicators().addAll(Arrays.asList(indicators));
        c.getIndicatorManager().recalc(s);
        return c;
    }

    /** Series indicatorK.ID has these values, the last on the last bar. */
    static void check(StockChartViewPro c, String name, double... expected) {
        Series s = c.findSeriesByName("indicator" + name);
        double[] a = new double[s.getPointCount()];
        for (int i = 0; i < a.length; i++) a[i] = v(c, name, i);
        assertArrayEquals(name, expected, a, 1e-3);
        assertEquals(7, s.getLastScaleIndex());
    }

    static double v(StockChartViewPro c, String name, int i) {
        return c.findSeriesByName("indicator" + name).getPointAt(i).getValueAt(0);
    }

    static MacdIndicator macd() throws Exception {
        MacdIndicator m = new MacdIndicator();
        m.fromJSONObject(new JSONObject("{conf:{ownArea:true},valueIndex:0,periodsCount:20,fast:2,slow:3,signal:2}"));
        return m;
    }

    @Test
    public void movingAverages() {
        StockChartViewPro c = chart(A, new SmaIndicator(), new EmaIndicator(), new EnvelopesIndicator(), new BollingerBandsIndicator());
        // SMA(3): (10+11+12)/3, (11+12+11)/3, ...; first value on bar 2
        check(c, "0.10", 11, 34 / 3.0, 12, 38 / 3.0, 40 / 3.0, 14);
        assertEquals(2, c.findSeriesByName("indicator0.10").getFirstScaleIndex());
        // EMA(3), k = 1/2, seed 11: 11 + (11-11)/2, 11 + (13-11)/2, 12 + (14-12)/2, ...
        check(c, "1.20", 11, 11, 12, 13, 13, 14);
        // Envelopes: SMA -+ 2.5 %; Bollinger: SMA -+ 2 population sd; 6 values each
        assertEquals(11 * 1.025, v(c, "2.600", 0), 1e-9);
        assertEquals(14 * 0.975, v(c, "2.601", 5), 1e-9);
        assertEquals(11 + 2 * S, v(c, "3.100", 0), 1e-9);
        assertEquals(14 - 2 * S, v(c, "3.200", 5), 1e-9);
        assertEquals(6, c.findSeriesByName("indicator3.100").getPointCount());
    }

    @Test
    public void oscillators() throws Exception {
        StockChartViewPro c = chart(B, new RsiIndicator(), macd(), new StochasticIndicator(), new AtrIndicator(), new AdxIndicator());
        check(c, "0.300", 100, 100, 100, 100, 100); // all up: no losses
        // MACD(2,3,2) of a line lags 1/2 and 1 behind it: 1/2; the signal of a constant is itself
        check(c, "1.500", .5, .5, .5, .5, .5, .5);
        check(c, "1.501", .5, .5, .5, .5, .5);
        check(c, "1.502", 0, 0, 0, 0, 0);
        // %K over bars i-3..i: (c - (c-4)) / ((c+1) - (c-4)) = 80, then EMA(3) twice
        check(c, "2.1000", 80, 80, 80);
        check(c, "2.1100", 80);
        check(c, "3.400", 2, 2, 2, 2, 2); // every true range is 2
        // +DM 1, -DM 0, TR 2: +DI 50, -DI 0, DX 100
        check(c, "4.2001", 50, 50, 50, 50, 50);
        check(c, "4.2002", 0, 0, 0, 0, 0);
        check(c, "4.2000", 100, 100, 100);
        assertNotNull(c.findAreaByName("indicator4"));
        // RSI(3) on A: changes +1 +1 -1 | +2: gains 2, losses 1 -> 100 - 100/3;
        // then 2 - 2/3 + 2 and 1 - 1/3 -> ratio 5 -> 100 - 100/6
        c = chart(A, new RsiIndicator());
        assertEquals(5, c.findSeriesByName("indicator0.300").getPointCount());
        assertEquals(200 / 3.0, v(c, "0.300", 0), 1e-9);
        assertEquals(250 / 3.0, v(c, "0.300", 1), 1e-9);
    }

    @Test
    public void saveAndLoad() throws Exception {
        BollingerBandsIndicator bb = new BollingerBandsIndicator();
        bb.setUpperCoeff(1.5);
        StochasticIndicator st = new StochasticIndicator();
        st.setSlowK(2);
        String saved = chart(A, new SmaIndicator(), bb, macd(), st).saveToString();

        StockChartViewPro c = new StockChartViewPro(RuntimeEnvironment.getApplication());
        c.loadFromString(saved);
        assertEquals(saved, c.saveToString());
        assertEquals("indicator2", c.getAreas().get(1).getName());
        assertEquals("price", c.findSeriesByName("indicator1.200").getAreaName());
        assertEquals("indicator3", c.findSeriesByName("indicator3.1100").getAreaName());
        List<AbstractIndicator> l = c.getIndicatorManager().getIndicators();
        assertEquals("[3, 3, 1.50, 2.00, 2, 3, 2, 2,  3]", l.toString()); // periods and parameters
        assertTrue(l.get(0) instanceof SmaIndicator && l.get(2) instanceof MacdIndicator);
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
        assertEquals(8.65, p.Y.Min, 1e-9);
        assertEquals(16.35, p.Y.Max, 1e-9);
        assertEquals(0, p.getX(-1), 1e-3);
        assertEquals(p.X.Size / 2, p.getX(3.5), 1e-3);
        assertEquals(p.Y.Size, p.getY(8.65), 1e-3); // Y flipped: the minimum at the bottom
        assertEquals(0, p.getY(16.35), 1e-3);
        assertEquals(p.Y.Size / 4, p.getY(14.425), 1e-3);
        assertEquals(5, a.getValueByCoordinate(Side.BOTTOM, p.getX(5), false), 1e-3);
        RectF r = new RectF();
        a.getPlot().getAbsoluteBounds(r);
        assertEquals(r.width(), p.X.Size, 0);
        assertEquals(15, a.getValueByCoordinate(Side.RIGHT, r.top + p.getY(15), true), 1e-3);
    }
}
