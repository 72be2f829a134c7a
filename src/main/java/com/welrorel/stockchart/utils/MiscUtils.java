package com.welrorel.stockchart.utils;

import android.content.res.Resources;
import android.view.MotionEvent;

public class MiscUtils {

    public static float dpToPx(float dp) {
        // This uses the system display density, so no Context is needed. At density 2, 1.5 dp is 3
        // px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Half the touch size the device reports, but never less than 20 dp.
     */
    public static float getTouchRadius(MotionEvent event) {
        return Math.max(event.getTouchMajor() / 2, dpToPx(20));
    }

}
