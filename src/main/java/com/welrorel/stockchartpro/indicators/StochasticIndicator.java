/*
 * Computes a slow stochastic oscillator. For each window of periodsCount points it finds where the
 * price sits within the window's high-low range, as a 0 to 100 value. An EMA of slowK periods
 * smooths those values into the K line, and an EMA of slowD periods smooths K again into the D
 * line. Each intermediate list is wrapped in a point adapter so the same EMA object can be fed
 * twice. Both smoothing lengths default to 3 and are stored to and read from JSON alongside the
 * base fields.
 */
package com.welrorel.stockchartpro.indicators;

import com.welrorel.stockchart.Series;
import com.welrorel.stockchart.points.AbstractPoint;
import com.welrorel.stockchart.points.Point1;

import org.json.JSONException;
import org.json.JSONObject;

public class StochasticIndicator extends AbstractIndicator {

    public static final int ID_STOCHASTIC_SLOW_K = 1000;
    public static final int ID_STOCHASTIC_SLOW_D = 1100;

    private int fSlowK = 3, fSlowD = 3;
    /**
     * One EMA object serves both smoothing passes, and its period is reset before each pass, so
     * after recalc it holds the D-pass settings.
     */
    private final EmaIndicator fEma = new EmaIndicator();

    // ========================================================================
    public StochasticIndicator() {
        super(new IndicatorConfiguration(true, ID_STOCHASTIC_SLOW_K, ID_STOCHASTIC_SLOW_D));
    }

    @Override
    public String toString() {
        // Shows the two smoothing lengths, e.g. "3,  3" for the defaults.
        return String.format("%d,  %d", fSlowK, fSlowD);
    }

    @Override
    public IndicatorData recalc(final Series.IPointAdapter aAdapter) {

        final int periodsCount = getPeriodsCount();
        final int valueIndex = getValueIndex();

        final IndicatorData.Values fastK = new IndicatorData.Values();

        // Output index 0 belongs to point periodsCount - 1, so fastK has periodsCount - 1 fewer
        // entries than the input.
        for (int i = periodsCount - 1; i < aAdapter.getPointCount(); i++) {
            final double[] maxMin = getMaxMinPrice(aAdapter, i - periodsCount + 1, i);
            final double p = aAdapter.getPointAt(i).getValueAt(valueIndex);
            // Position of the price inside the window's range, 0 to 100; e.g. high 110, low 90,
            // price 105 gives 15*100/20 = 75. A window with no range gives 0.
            final double value = maxMin[0] == maxMin[1] ? 0 : (p - maxMin[1]) * 100 / (maxMin[0] - maxMin[1]);
            fastK.add(value);
        }

        // Both adapters reuse this one point, and each getPointAt call overwrites its value, so a
        // caller must read the value before asking for the next point.
        final Point1 tmp = new Point1();
        final Series.IPointAdapter fastKAdapter = new Series.IPointAdapter() {
            public int getPointCount() {
                return fastK.size();
            }

            public AbstractPoint getPointAt(int aIndex) {
                tmp.setValue(fastK.get(aIndex));
                return tmp;
            }
        };

        // Period must be set before each recalc because the EMA keeps whatever was set last; value
        // index 0 picks the single value the adapter writes into its point.
        fEma.setPeriodsCount(getSlowK());
        fEma.setValueIndex(0);
        final IndicatorData.Values slowK = fEma.recalc(fastKAdapter).get(EmaIndicator.ID_EMA);

        final Series.IPointAdapter slowKAdapter = new Series.IPointAdapter() {
            public int getPointCount() {
                return slowK.size();
            }

            public AbstractPoint getPointAt(int aIndex) {
                tmp.setValue(slowK.get(aIndex));
                return tmp;
            }
        };

        // D is the EMA of the already smoothed K line, not of the raw percentages.
        fEma.setPeriodsCount(getSlowD());
        fEma.setValueIndex(0);
        final IndicatorData.Values slowD = fEma.recalc(slowKAdapter).get(EmaIndicator.ID_EMA);

        final IndicatorData result = new IndicatorData();
        result.put(ID_STOCHASTIC_SLOW_D, slowD);
        result.put(ID_STOCHASTIC_SLOW_K, slowK);

        return result;
    }

    public int getSlowK() {
        return fSlowK;
    }

    public void setSlowK(int aSlowK) {
        fSlowK = aSlowK;
    }

    public int getSlowD() {
        return fSlowD;
    }

    public void setSlowD(int aSlowD) {
        fSlowD = aSlowD;
    }

    // ========================================================================
    @Override
    public void fromJSONObject(JSONObject aObject) throws JSONException {
        super.fromJSONObject(aObject);

        // getInt throws JSONException if either key is missing, so stored objects must carry both
        // lengths.
        fSlowD = aObject.getInt("slowD");
        fSlowK = aObject.getInt("slowK");
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject object = super.toJSONObject();

        object.put("slowD", getSlowD());
        object.put("slowK", getSlowK());

        return object;
    }

    // ------------------------------------------------------------------------
    public static double[] getMaxMinPrice(final Series.IPointAdapter aAdapter, final int aFrom, final int aTo) {
        // Scans points aFrom through aTo inclusive, keeping the largest first and smallest second
        // entry of each point's getMaxMin; e.g. ranges 95 to 110 and 90 to 104 give {110, 90}.
        double maxPrice = Double.MIN_VALUE, minPrice = Double.MAX_VALUE;
        for (int i = aFrom; i <= aTo; i++) {
            final AbstractPoint p = aAdapter.getPointAt(i);
            final double[] maxMin = p.getMaxMin();
            if (maxMin[0] > maxPrice) {
                maxPrice = maxMin[0];
            }
            if (maxMin[1] < minPrice) {
                minPrice = maxMin[1];
            }
        }

        return new double[]{maxPrice, minPrice};
    }
}
