package com.welrorel.stockchartpro.indicators;

import com.welrorel.stockchart.Series;

/**
 * Simple moving average: one mean per full window of periodsCount points.
 */
public class SmaIndicator extends AbstractIndicator {

    public static final int ID_SMA = 10;

    public SmaIndicator() {
        super(new IndicatorConfiguration(false, ID_SMA));
    }

    /**
     * The iterator keeps this indicator's current period count and value index. It reads the
     * point count on every hasNext(), so the adapter may grow while it is used.
     */
    public SmaIterator iterator(final Series.IPointAdapter pSeries) {
        return new SmaIterator(pSeries, getPeriodsCount(), getValueIndex());
    }

    @Override
    public IndicatorData recalc(final Series.IPointAdapter pSeries) {
        final IndicatorData.Values sma = new IndicatorData.Values();
        final SmaIterator it = iterator(pSeries);
        while (it.hasNext()) {
            sma.add(it.getNext());
        }
        return IndicatorData.create(ID_SMA, sma);
    }

    public static class SmaIterator {
        private final Series.IPointAdapter fSeries;
        private final int fPeriods;
        private final int fValueIndex;
        private int fLast; // last point of the next window

        SmaIterator(final Series.IPointAdapter pSeries, final int pPeriods, final int pValueIndex) {
            fSeries = pSeries;
            fPeriods = pPeriods;
            fValueIndex = pValueIndex;
            // The first window ends at point periods - 1, so fewer points than that give no
            // values.
            fLast = pPeriods - 1;
        }

        public boolean hasNext() {
            return fLast < fSeries.getPointCount();
        }

        public double getNext() {
            double sum = 0;
            // The whole window is summed again for each value. Example: with 3 periods and fLast
            // at 5, points 3..5 are averaged.
            for (int i = fLast - fPeriods + 1; i <= fLast; i++) {
                sum += fSeries.getPointAt(i).getValueAt(fValueIndex);
            }
            fLast++;
            return sum / fPeriods;
        }
    }
}
