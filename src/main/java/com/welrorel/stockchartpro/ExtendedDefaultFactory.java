/*
 * Factory whose plots are ExtendendPlot instances, so plots it creates also draw stickers and
 * glyphs.
 */
package com.welrorel.stockchartpro;

import com.welrorel.stockchart.Area;
import com.welrorel.stockchart.DefaultFactory;
import com.welrorel.stockchart.Plot;

public class ExtendedDefaultFactory extends DefaultFactory {

    @Override
    protected Plot createPlot(Area parent) {
        return new ExtendendPlot(parent);
    }

}
