/*
 * Turns values into plot-relative pixels for one series: loadFrom fills X and Y from its two axes,
 * then the renderer calls getX and getY.
 */
package com.welrorel.stockchart;

/**
 * Maps axis values to pixels inside a plot: X grows to the right, Y grows upwards.
 */
public class SeriesPaintInfo {

    public static class AxisInfo {
        public boolean IsX;
        public double Max;
        public double Min;
        public float Size;
    }

    public final AxisInfo X = new AxisInfo();
    public final AxisInfo Y = new AxisInfo();

    public SeriesPaintInfo() {
        X.IsX = true;
    }

    public float getX(double value) {
        return (float) ((value - X.Min) / (X.Max - X.Min) * X.Size);
    }

    public float getY(double value) {
        // Inverted so larger values sit higher: with 0..100 over 200 px, 20 maps to 160.
        return (float) (Y.Size - (value - Y.Min) / (Y.Max - Y.Min) * Y.Size);
    }

    public void loadFrom(Axis horizontal, Axis vertical) {
        horizontal.fill(X);
        vertical.fill(Y);
    }

    public void reset() {
        X.Max = X.Min = Y.Max = Y.Min = 0;
        X.Size = Y.Size = 0;
    }

}
