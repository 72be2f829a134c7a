/*
 * Computes Bollinger Bands. For each window of periods-count points, it takes the SMA of the
 * selected value and adds or subtracts a coefficient times the window's population standard
 * deviation. The SMA iterator supplies the averages while mark tracks the last index of the
 * matching window. The two coefficients, 2 by default, are saved to JSON after the base fields,
 * and only the upper and lower bands are output.
 */
package com.welrorel.stockchartpro.indicators;

import com.welrorel.stockchart.Series;
import com.welrorel.stockchart.points.AbstractPoint;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Knows how to generate the Bollinger Bands.
 */
public class BollingerBandsIndicator extends AbstractIndicator {
  private double fUpperCoeff = 2;
  private double fLowerCoeff = 2;

  public static final int ID_BB_LOWER = 200;
  public static final int ID_BB_UPPER = 100;
  private final SmaIndicator fSma;

  public BollingerBandsIndicator() {
    super(new IndicatorConfiguration(false, ID_BB_UPPER, ID_BB_LOWER));
    fSma = new SmaIndicator();
  }


  //------------------------------------------------------------------------------------
  // Overrides the super class behavior
  //------------------------------------------------------------------------------------

  @Override
  public JSONObject toJSONObject() throws JSONException {
    final JSONObject r = super.toJSONObject();
    r.put("lowerCoeff", getLowerCoeff());
    r.put("upperCoeff", getUpperCoeff());
    return r;
  }

  @Override
  public void fromJSONObject(final JSONObject pObject) throws JSONException {
    // The coefficient keys are required in addition to the base ones.
    super.fromJSONObject(pObject);

    fLowerCoeff = pObject.getDouble("lowerCoeff");
    fUpperCoeff = pObject.getDouble("upperCoeff");
  }

  //------------------------------------------------------------------------------------
  // Public Methods
  //------------------------------------------------------------------------------------

  public double getUpperCoeff() {
    return fUpperCoeff;
  }

  public void setUpperCoeff(final double pUpperCoeff) {
    fUpperCoeff = pUpperCoeff;
  }

  public double getLowerCoeff() {
    return fLowerCoeff;
  }

  public void setLowerCoeff(final double pLowerCoeff) {
    fLowerCoeff = pLowerCoeff;
  }

  @Override
  public String toString() {
    return String.format("%s, %.2f, %.2f", super.toString(), fUpperCoeff, fLowerCoeff);
  }

  @Override
  public IndicatorData recalc(final Series.IPointAdapter pSeries) {
    // Calculate the Bollinger Bands
    final int numPeriods = getPeriodsCount();
    final IndicatorData.Values bbLo = new IndicatorData.Values();
    final IndicatorData.Values bbHi = new IndicatorData.Values();
    final int valueIndex = getValueIndex();

    double stddev;
    // The first window ends at index numPeriods - 1. mark advances once per average, so each
    // average is paired with the window ending at mark.
    int mark = numPeriods - 1;
    fSma.setPeriodsCount(numPeriods);
    fSma.setValueIndex(valueIndex);
    final SmaIndicator.SmaIterator smaIterator = fSma.iterator(pSeries);

    while (smaIterator.hasNext()) {
      final double avg = smaIterator.getNext();
      double total = 0;
      for (int i = 0; i < numPeriods; i++) {
        final AbstractPoint p = pSeries.getPointAt(mark - i);
        final double deviation = p.getValueAt(valueIndex) - avg;
        total += deviation * deviation;
      }
      // Divides by numPeriods, giving a population deviation. Example with period 3 and values 1,
      // 2, 3: the average is 2 and the squared deviations 1, 0, 1 total 2, so the deviation is
      // about 0.816. With both coefficients at 2, the bands are about 3.63 and 0.37.
      stddev = Math.sqrt(total / numPeriods);
      bbHi.add(avg + getUpperCoeff() * stddev);
      bbLo.add(avg - getLowerCoeff() * stddev);
      mark++;
    }

    final IndicatorData r = new IndicatorData();
    r.put(ID_BB_LOWER, bbLo);
    r.put(ID_BB_UPPER, bbHi);
    return r;
  }
}
