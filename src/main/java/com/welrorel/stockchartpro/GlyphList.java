/*
 * Ordered list of glyphs that ExtendendPlot reads from the chart's custom objects.
 */
package com.welrorel.stockchartpro;

import java.util.ArrayList;

public class GlyphList extends ArrayList<Glyph> {

    private static final long serialVersionUID = -8090011367235658173L;

}
