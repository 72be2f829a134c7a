/*
 * Splits each point-to-point change into a gain part and a loss part and feeds them to two
 * WilderSmoothing instances, then turns the two results into RSI = 100 - 100 / (1 + gain / loss).
 * A value is added only once the smoothing returns a number instead of NaN, and a zero loss gives
 * 100. For example, a change of +3 adds 3 to gains and 0 to losses.
 */
package com.welrorel.stockchartpro.indicators;

import com.welrorel.stockchart.Series;
import com.welrorel.stockchartpro.indicators.utils.WilderSmoothing;

/**
 * Welles Wilder's Relative Strength Index, from point periodsCount on.
 */
public class RsiIndicator extends AbstractIndicator {

    public static final int ID_RSI = 300;

    public RsiIndicator() {
        super(new IndicatorConfiguration(true, ID_RSI));
        setPeriodsCount(14);
    }

    @Override
    public IndicatorData recalc(final Series.IPointAdapter pSeries) {
        final IndicatorData.Values rsi = new IndicatorData.Values();
        final WilderSmoothing gains = new WilderSmoothing(getPeriodsCount());
        final WilderSmoothing losses = new WilderSmoothing(getPeriodsCount());
        // Empty input returns an empty output, so point 0 is never read.
        if (pSeries.getPointCount() == 0) {
            return IndicatorData.create(ID_RSI, rsi);
        }
        // Point 0 only seeds prev, so changes start at point 1.
        double prev = pSeries.getPointAt(0).getValueAt(getValueIndex());
        for (int i = 1; i < pSeries.getPointCount(); i++) {
            final double v = pSeries.getPointAt(i).getValueAt(getValueIndex());
            final double change = v - prev;
            prev = v;
            // Both sums are smoothed the same way, so their ratio is that of the averages.
            final double gain = gains.smooth(Math.max(change, 0));
            final double loss = losses.smooth(Math.max(-change, 0));
            if (!Double.isNaN(gain)) {
                rsi.add(loss == 0 ? 100 : 100 - 100 / (1 + gain / loss));
            }
        }
        return IndicatorData.create(ID_RSI, rsi);
    }
}
