/*
 * Computes the Average Directional Index and the two directional indicators from consecutive
 * high/low/close bars. Each bar from the second on gives a true range and plus and minus
 * directional movement, which three Wilder smoothers average. Once the smoothed range is a number,
 * each bar adds DI values and a DX value. ADX is a simple moving average of DX, read through an
 * adapter over the growing DX list, so ADX can start later than the DI series.
 */
package com.welrorel.stockchartpro.indicators;

import com.welrorel.stockchart.Series;
import com.welrorel.stockchart.points.AbstractPoint;
import com.welrorel.stockchart.points.Point1;
import com.welrorel.stockchart.points.StockPoint;
import com.welrorel.stockchart.renderers.AbstractRenderer;
import com.welrorel.stockchartpro.indicators.utils.WilderSmoothing;

import java.util.ArrayList;

/**
 * Calculates the Welles Wilder Average Directional Index.
 * Renders the generated ADX, +DI and -DI.
 */
public class AdxIndicator extends AbstractIndicator {
  public static final int ID_ADX = 2000;
  public static final int ID_PLUS_DI = 2001;
  public static final int ID_MINUS_DI = 2002;

  /**
   * Scratch objects reused on every call, so one instance should not run recalc from two threads
   * at once.
   */
  private final SmaIndicator fSma;
  private final StockPoint fCurr;
  private final StockPoint fPrev;

  public AdxIndicator() {
    super(new AdxConfiguration());
    fSma = new SmaIndicator();
    fCurr = new StockPoint();
    fPrev = new StockPoint();
    // Sets the default period to 14 instead of the base class's 20.
    setPeriodsCount(14);

  }

  @Override
  public IndicatorData recalc(final Series.IPointAdapter pSeries) {
    final IndicatorData r = new IndicatorData();
    // The smoothers are created per call, so each recalc starts from a clean state.
    final WilderSmoothing smoothTr = new WilderSmoothing(getPeriodsCount());
    final WilderSmoothing smoothDmPlus = new WilderSmoothing(getPeriodsCount());
    final WilderSmoothing smoothDmMinus = new WilderSmoothing(getPeriodsCount());

    IndicatorData.Values diPlus =  new IndicatorData.Values();
    IndicatorData.Values diMinus =  new IndicatorData.Values();
    IndicatorData.Values adx =  new IndicatorData.Values();

    final ArrayList<Double> dx = new ArrayList<Double>();

    fSma.setPeriodsCount(getPeriodsCount());
    final SmaIndicator.SmaIterator smaIt =
      fSma.iterator(new Series.IPointAdapter() {
        final Point1 fPoint = new Point1();

        @Override
        public int getPointCount() {return dx.size();}

        @Override
        public AbstractPoint getPointAt(final int index) {
          fPoint.setValue(dx.get(index));
          return fPoint;
        }
      });


    // Starts at 1 because each bar needs the previous bar's close, high and low.
    for (int i = 1; i < pSeries.getPointCount(); i++) {
      fCurr.setValues(pSeries.getPointAt(i));
      fPrev.setValues(pSeries.getPointAt(i - 1));
      // Example: current high 12 and low 9, previous close 10, high 11 and low 8. The true range
      // is max(3, 2, 1) = 3. The up move 12 - 11 = 1 beats the down move 8 - 9 = -1, so +DM = 1
      // and -DM = 0.
      final double tr = Math.max(
        fCurr.getHigh() - fCurr.getLow(),
        Math.max(
          Math.abs(fCurr.getHigh() - fPrev.getClose()),
          Math.abs(fCurr.getLow() - fPrev.getClose())));
      final double dmPlus =
        fCurr.getHigh() - fPrev.getHigh() > fPrev.getLow() - fCurr.getLow() ?
          Math.max(fCurr.getHigh() - fPrev.getHigh(), 0) :
          0;
      final double dmMinus =
        fPrev.getLow() - fCurr.getLow() > fCurr.getHigh() - fPrev.getHigh() ?
          Math.max(fPrev.getLow() - fCurr.getLow(), 0) :
          0;

      final double smoothedTr = smoothTr.smooth(tr);
      final double smoothedDmPlus = smoothDmPlus.smooth(dmPlus);
      final double smoothedDmMinus = smoothDmMinus.smooth(dmMinus);

      // A bar whose smoothed range is NaN adds nothing to any output series.
      if (!Double.isNaN(smoothedTr)) {
        final double stDIPlus = 100 * smoothedDmPlus / smoothedTr;
        final double stDIMinus = 100 * smoothedDmMinus / smoothedTr;
        dx.add(100 * Math.abs(stDIPlus - stDIMinus) / (stDIPlus + stDIMinus));
        diPlus.add(stDIPlus);
        diMinus.add(stDIMinus);
        if (smaIt.hasNext()) {
          adx.add(smaIt.getNext());
        }
      }
    }


    r.put(ID_ADX, adx);
    r.put(ID_PLUS_DI, diPlus);
    r.put(ID_MINUS_DI, diMinus);

    return r;
  }

  private static class AdxConfiguration extends IndicatorConfiguration {
    public AdxConfiguration() {
      super(true, ID_ADX, ID_PLUS_DI, ID_MINUS_DI);
    }

    @Override
    protected AbstractRenderer createRenderer(final int pId) {
      final AbstractRenderer r = super.createRenderer(pId);
      // +DI is drawn green, -DI red and ADX blue (ARGB values).
      final int color = (pId == ID_PLUS_DI) ? 0xff00ff00 : (pId == ID_MINUS_DI) ? 0xffff0000 : 0xff0000ff;
      r.getAppearance().setOutlineColor(color);
      return r;
    }

  }
}
