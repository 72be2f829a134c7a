package com.welrorel.stockchartpro.indicators;

import com.welrorel.stockchart.Series;

/**
 * Exponential moving average, seeded with the mean of the first periodsCount points. The output is
 * always present, empty for too short an input.
 */
public class EmaIndicator extends AbstractIndicator {

    public static final int ID_EMA = 20;

    public EmaIndicator() {
        super(new IndicatorConfiguration(false, ID_EMA));
    }

    @Override
    public IndicatorData recalc(final Series.IPointAdapter pSeries) {
        final IndicatorData.Values ema = new IndicatorData.Values();
        final int n = getPeriodsCount();
        // The smoothing factor; for 12 periods, k = 2/13 ≈ 0.154.
        final double k = 2.0 / (n + 1);
        double sum = 0;
        for (int i = 0; i < pSeries.getPointCount(); i++) {
            final double v = pSeries.getPointAt(i).getValueAt(getValueIndex());
            // The first n points only build the seed, so the output starts at point n - 1 and
            // holds count - n + 1 values.
            if (i < n) {
                sum += v;
                if (i == n - 1) {
                    ema.add(sum / n);
                }
            } else {
                // Each point moves the previous average a fraction k toward itself.
                final double prev = ema.get(ema.size() - 1);
                ema.add(prev + k * (v - prev));
            }
        }
        return IndicatorData.create(ID_EMA, ema);
    }
}
