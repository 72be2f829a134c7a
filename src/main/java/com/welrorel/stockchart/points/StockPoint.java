/*
 * Holds one price bar as five doubles and exposes them through getters and through the generic
 * value-index lookup that indicators and renderers read. getValueAt maps 1 to open, 2 to high, 3
 * to low and 4 to volume; every other index, 0 and negatives included, gives the close. getMaxMin
 * reports high and low only, so volume is not part of the range.
 */
package com.welrorel.stockchart.points;

/**
 * One bar: open, high, low, close and volume. Value index 0 is the close.
 */
public class StockPoint extends AbstractPoint {

    private double fOpen, fHigh, fLow, fClose, fVolume;

    public StockPoint() {
    }

    public StockPoint(double open, double high, double low, double close, double volume) {
        fOpen = open;
        fHigh = high;
        fLow = low;
        fClose = close;
        fVolume = volume;
    }

    public void setValues(AbstractPoint point) {
        // The argument must be a StockPoint, or the cast throws ClassCastException before any
        // field changes.
        final StockPoint p = (StockPoint) point;
        fOpen = p.fOpen;
        fHigh = p.fHigh;
        fLow = p.fLow;
        fClose = p.fClose;
        fVolume = p.fVolume;
    }

    public double getOpen() {
        return fOpen;
    }

    public double getHigh() {
        return fHigh;
    }

    public double getLow() {
        return fLow;
    }

    public double getClose() {
        return fClose;
    }

    public double getVolume() {
        return fVolume;
    }

    @Override
    public double getValueAt(int index) {
        switch (index) {
            case 1: return fOpen;
            case 2: return fHigh;
            case 3: return fLow;
            case 4: return fVolume;
            default: return fClose;
        }
    }

    @Override
    public double[] getMaxMin() {
        return new double[] { fHigh, fLow };
    }
}
