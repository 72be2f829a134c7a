/*
 * Applies Wilder smoothing to values fed one at a time through smooth, keeping the running total
 * between calls.
 */
package com.welrorel.stockchartpro.indicators.utils;

// Sums the first period values, then smooths each further value into the running total.
public class WilderSmoothing {

    private final int fPeriodCount;

    private int fCount = 0;
    private double fValue = 0;

    // ========================================================================
    public WilderSmoothing(int aPeriodsCount) {
        fPeriodCount = aPeriodsCount;
    }

    public Double smooth(double aValue) {
        Double result = Double.NaN;
        // Returns NaN until period values have arrived; with period 3, inputs 2, 4, 6 give NaN,
        // NaN, 12, then input 3 gives 12 - 4 + 3 = 11.
        if (++fCount <= fPeriodCount) {
            fValue += aValue;
            if (fCount == fPeriodCount) {
                result = fValue;
            }
        } else {
            fValue = fValue - fValue / fPeriodCount + aValue;
            result = fValue;
        }
        return result;
    }
}
