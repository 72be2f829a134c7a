package com.welrorel.stockchart.utils;

import java.util.HashMap;

/**
 * Objects that plots draw besides their series, keyed by ids from StockChartView.newObjectID().
 */
public class CustomObjects extends HashMap<Integer, Object> {

    /**
     * Kept fixed so that serialized instances stay readable.
     */
    private static final long serialVersionUID = 3385012480457340121L;

}
