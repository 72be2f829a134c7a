package com.welrorel.stockchart;

/**
 * Creates the parts of a chart that subclasses may replace.
 */
public abstract class AbstractFactory {

    /**
     * Called once per area from the Area constructor, after that area's four axes exist.
     */
    protected abstract Plot createPlot(Area parent);

}
