/*
 * Supplies a plain Plot per area; StockChartView.createFactory returns this by default.
 */
package com.welrorel.stockchart;

public class DefaultFactory extends AbstractFactory {

    @Override
    protected Plot createPlot(Area parent) {
        return new Plot(parent);
    }

}
