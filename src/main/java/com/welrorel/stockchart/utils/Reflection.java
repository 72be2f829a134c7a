package com.welrorel.stockchart.utils;

public class Reflection {

    /**
     * Creates an object of the named class through its public no-arg constructor.
     */
    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getConstructor().newInstance();
        } catch (Exception e) {
            // Any failure, such as an unknown class, no public no-arg constructor, or a throwing
            // constructor, becomes unchecked.
            throw new RuntimeException("Cannot create " + className, e);
        }
    }

}
