/*
 * Runs one EmaIndicator three times: with the fast period over the source values, with the slow
 * period over the same values, and with the signal period over the MACD line, which a reused
 * Point1 feeds to it. The MACD line has as many values as the shorter of the two averages. The
 * signal and the histogram are shorter still, and each is aligned to the end of the MACD line. The
 * configuration puts the indicator in its own area and draws the histogram as bars.
 */
package com.welrorel.stockchartpro.indicators;

import com.welrorel.stockchart.Series;
import com.welrorel.stockchart.points.AbstractPoint;
import com.welrorel.stockchart.points.Point1;
import com.welrorel.stockchart.renderers.AbstractRenderer;
import com.welrorel.stockchart.renderers.HistogramRenderer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MACD: fast EMA minus slow EMA, its EMA as the signal line, and their difference as a histogram.
 */
public class MacdIndicator extends AbstractIndicator {

    public static final int ID_MACD = 500;
    public static final int ID_MACD_SIGNAL = 501;
    public static final int ID_MACD_HISTOGRAM = 502;

    private int fFast = 12, fSlow = 26, fSignal = 9;
    private final EmaIndicator fEma = new EmaIndicator();

    public MacdIndicator() {
        super(new MacdConfiguration());
    }

    @Override
    public String toString() {
        return String.format("%d, %d, %d", fFast, fSlow, fSignal);
    }

    @Override
    public IndicatorData recalc(final Series.IPointAdapter pSeries) {
        fEma.setValueIndex(getValueIndex());
        fEma.setPeriodsCount(fFast);
        final IndicatorData.Values fast = fEma.recalc(pSeries).get(EmaIndicator.ID_EMA);
        fEma.setPeriodsCount(fSlow);
        final IndicatorData.Values slow = fEma.recalc(pSeries).get(EmaIndicator.ID_EMA);

        // Both averages end at the last point, so they are matched from the end.
        final IndicatorData.Values macd = new IndicatorData.Values();
        // With 100 points and periods 12 and 26, fast has 89 values and slow has 75. Then n is 75,
        // and fast is read from index 14 on.
        final int n = Math.min(fast.size(), slow.size());
        for (int i = 0; i < n; i++) {
            macd.add(fast.get(fast.size() - n + i) - slow.get(slow.size() - n + i));
        }

        // A single Point1 serves every read, because EmaIndicator reads each point's value at
        // once, before asking for the next point.
        final Point1 tmp = new Point1();
        // Point1 returns its one value for any index, so index 0 is enough.
        fEma.setValueIndex(0);
        fEma.setPeriodsCount(fSignal);
        final IndicatorData.Values signal = fEma.recalc(new Series.IPointAdapter() {
            public int getPointCount() {
                return macd.size();
            }

            public AbstractPoint getPointAt(int aIndex) {
                tmp.setValue(macd.get(aIndex));
                return tmp;
            }
        }).get(EmaIndicator.ID_EMA);

        final IndicatorData.Values histogram = new IndicatorData.Values();
        for (int i = 0; i < signal.size(); i++) {
            // The signal has macd.size() - fSignal + 1 values. For example, 75 - 9 + 1 = 67, so
            // the histogram starts at MACD index 8. If the MACD line is shorter than fSignal, both
            // are empty.
            histogram.add(macd.get(macd.size() - signal.size() + i) - signal.get(i));
        }

        final IndicatorData r = new IndicatorData();
        r.put(ID_MACD, macd);
        r.put(ID_MACD_SIGNAL, signal);
        r.put(ID_MACD_HISTOGRAM, histogram);
        return r;
    }

    @Override
    public void fromJSONObject(JSONObject aObject) throws JSONException {
        super.fromJSONObject(aObject);
        // getInt throws JSONException if a key is missing, so this expects JSON written by
        // toJSONObject.
        fFast = aObject.getInt("fast");
        fSlow = aObject.getInt("slow");
        fSignal = aObject.getInt("signal");
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        final JSONObject object = super.toJSONObject();
        object.put("fast", fFast);
        object.put("slow", fSlow);
        object.put("signal", fSignal);
        return object;
    }

    private static class MacdConfiguration extends IndicatorConfiguration {
        public MacdConfiguration() {
            // The histogram comes first so that the lines are drawn over it.
            super(true, ID_MACD_HISTOGRAM, ID_MACD, ID_MACD_SIGNAL);
        }

        @Override
        protected AbstractRenderer createRenderer(final int pId) {
            // Only the histogram gets bars. The other ids fall back to lines coloured by their
            // place in the id list.
            return pId == ID_MACD_HISTOGRAM ? new HistogramRenderer() : super.createRenderer(pId);
        }
    }
}
