/*
 * A mutable width and height held as public float fields.
 */
package com.welrorel.stockchart.utils;

public class SizeF {

    public float width;
    public float height;

    public SizeF(float width, float height) {
        this.width = width;
        this.height = height;
    }

}
