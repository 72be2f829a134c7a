/*
 * Names the four sides; TOP and BOTTOM count as horizontal.
 */
package com.welrorel.stockchart;

public enum Side {
    LEFT, TOP, RIGHT, BOTTOM;

    public boolean isHorizontal() {
        return this == TOP || this == BOTTOM;
    }
}
