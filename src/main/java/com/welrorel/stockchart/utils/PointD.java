/*
 * A mutable pair of doubles, x and y, that set assigns together.
 */
package com.welrorel.stockchart.utils;

public class PointD {

    public double x;
    public double y;

    public PointD() {
    }

    public void set(double x, double y) {
        this.x = x;
        this.y = y;
    }

}
