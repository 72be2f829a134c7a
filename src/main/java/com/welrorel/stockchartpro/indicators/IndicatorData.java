package com.welrorel.stockchartpro.indicators;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The outputs of one indicator run, keyed by output id. Every output ends at the last input point.
 */
public class IndicatorData extends HashMap<Integer, IndicatorData.Values> {

    private static final long serialVersionUID = -2391946527018235313L;

    /**
     * A shortcut for indicators that have a single output.
     */
    public static IndicatorData create(int id, Values values) {
        final IndicatorData r = new IndicatorData();
        r.put(id, values);
        return r;
    }

    /**
     * Holds one value per output point, oldest first, with the last value belonging to the last
     * input point.
     */
    public static class Values extends ArrayList<Double> {

        private static final long serialVersionUID = 5906380658208226461L;

    }
}
