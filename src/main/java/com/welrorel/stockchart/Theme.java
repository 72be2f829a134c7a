package com.welrorel.stockchart;

/**
 * Hook for filling appearances from a theme. There are no theme files, so appearances keep the
 * colours set in code and through their getters.
 */
public class Theme {

    /**
     * Both overloads leave the appearance unchanged, so colours come only from code and setters.
     */
    public static void fillAppearanceFromCurrentTheme(Class<?> klass, Appearance appearance) {
    }

    public static void fillAppearanceFromCurrentTheme(Class<?> klass, String property, Appearance appearance) {
    }

}
