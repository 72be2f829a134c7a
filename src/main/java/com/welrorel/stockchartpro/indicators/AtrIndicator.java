package com.welrorel.stockchartpro.indicators;

import com.welrorel.stockchart.Series;
import com.welrorel.stockchart.points.StockPoint;

/**
 * Knows how to generate the Average True Range Welles Wilder indicator.
 */
public class AtrIndicator extends AbstractIndicator {

  public static final int ID_ATR = 400;

  public AtrIndicator() {
    super(new IndicatorConfiguration(true, ID_ATR));
  }

  @Override
  public IndicatorData recalc(final Series.IPointAdapter pSeries) {
    final IndicatorData.Values atrSeries = new IndicatorData.Values();
    double tr;
    double atrAccu = 0;
    final int numPeriods = getPeriodsCount();

    // The first periodsCount true ranges are only summed; the first ATR, at index periodsCount, is
    // their mean. After that Wilder's rule applies. With 14 periods: ATR = (prevATR * 13 + TR) /
    // 14. The output has pointCount - periodsCount values, and none for shorter input.
    for (int i = 0; i < pSeries.getPointCount(); i++) {
      final StockPoint curr = (StockPoint) pSeries.getPointAt(i);
      tr = curr.getHigh() - curr.getLow(); // tr = H - L
      double highToPrevClose = Double.MIN_VALUE, lowToPrevClose = Double.MIN_VALUE;
      // The first bar has no previous close, so both distances keep the smallest positive double
      // and the range comes from High - Low.
      if (i > 0) {
        final StockPoint prev = (StockPoint) pSeries.getPointAt(i - 1);
        highToPrevClose = Math.abs(curr.getHigh() - prev.getClose());
        lowToPrevClose = Math.abs(curr.getLow() - prev.getClose());
      }
      tr = Math.max(tr, Math.max(highToPrevClose, lowToPrevClose));
      if (i < numPeriods) {
        atrAccu += tr;
      }
      else {
        double atr;
        if (!atrSeries.isEmpty()) {
          final double yesterdaysAtr = atrSeries.get(atrSeries.size() - 1);
          atr = (yesterdaysAtr * (numPeriods - 1) + tr) / numPeriods;
        }
        else { // if this is the first calculated value of the series
          atr = atrAccu / numPeriods;
        }
        atrSeries.add(atr);
      }
    }
    return IndicatorData.create(ID_ATR, atrSeries);
  }
}
