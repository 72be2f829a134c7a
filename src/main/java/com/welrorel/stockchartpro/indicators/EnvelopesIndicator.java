/*
 * Computes two bands from a simple moving average: each full window's mean is scaled up by
 * upperCoeff percent and down by lowerCoeff percent. For example, a mean of 100 with both
 * coefficients at 2.5 gives 102.5 and 97.5. An internal SmaIndicator supplies the means through
 * its iterator, so each band has one value per full window and ends at the last point. The
 * coefficients are saved to and read from JSON next to the base fields.
 */
package com.welrorel.stockchartpro.indicators;

import com.welrorel.stockchart.Series;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bands a percentage above and below the simple moving average.
 */
public class EnvelopesIndicator extends AbstractIndicator {

    public static final int ID_ENV_UPPER = 600;
    public static final int ID_ENV_LOWER = 601;

    private double fUpperCoeff = 2.5; // percent
    private double fLowerCoeff = 2.5;
    private final SmaIndicator fSma = new SmaIndicator();

    public EnvelopesIndicator() {
        super(new IndicatorConfiguration(false, ID_ENV_UPPER, ID_ENV_LOWER));
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        final JSONObject r = super.toJSONObject();
        r.put("lowerCoeff", fLowerCoeff);
        r.put("upperCoeff", fUpperCoeff);
        return r;
    }

    @Override
    public void fromJSONObject(final JSONObject pObject) throws JSONException {
        super.fromJSONObject(pObject);
        fLowerCoeff = pObject.getDouble("lowerCoeff");
        fUpperCoeff = pObject.getDouble("upperCoeff");
    }

    @Override
    public String toString() {
        // The upper coefficient is printed before the lower one.
        return String.format("%s, %.2f, %.2f", super.toString(), fUpperCoeff, fLowerCoeff);
    }

    @Override
    public IndicatorData recalc(final Series.IPointAdapter pSeries) {
        final IndicatorData.Values upper = new IndicatorData.Values();
        final IndicatorData.Values lower = new IndicatorData.Values();
        // Copied on every run, so period or value-index changes made since the last run take
        // effect.
        fSma.setPeriodsCount(getPeriodsCount());
        fSma.setValueIndex(getValueIndex());
        final SmaIndicator.SmaIterator it = fSma.iterator(pSeries);
        while (it.hasNext()) {
            final double avg = it.getNext();
            upper.add(avg * (1 + fUpperCoeff / 100));
            lower.add(avg * (1 - fLowerCoeff / 100));
        }
        final IndicatorData r = new IndicatorData();
        r.put(ID_ENV_UPPER, upper);
        r.put(ID_ENV_LOWER, lower);
        return r;
    }
}
