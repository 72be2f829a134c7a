/*
 * Fill modes for Appearance.applyFill: flat primary colour or a horizontal gradient.
 */
package com.welrorel.stockchart;

public enum Gradient {
    NONE, LINEAR_HORIZONTAL
}
