package com.welrorel.stockchart.points;

public abstract class AbstractPoint {

    /**
     * Which index maps to which value is decided by each subclass.
     */
    public abstract double getValueAt(int index);

    /**
     * Returns { max, min } of the point's values.
     */
    public abstract double[] getMaxMin();

}
