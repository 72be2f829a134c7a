package com.welrorel.stockchart.points;

/**
 * A point with a single value, returned for any value index.
 */
public class Point1 extends AbstractPoint {

    private double fValue;

    /**
     * The value starts at 0; the no-arg form lets one instance be refilled through setValue.
     */
    public Point1() {
    }

    public Point1(double value) {
        fValue = value;
    }

    public void setValue(double value) {
        fValue = value;
    }

    @Override
    public double getValueAt(int index) {
        return fValue;
    }

    @Override
    public double[] getMaxMin() {
        return new double[] { fValue, fValue };
    }
}
