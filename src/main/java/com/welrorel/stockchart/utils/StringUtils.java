/*
 * Joins strings with a separator between neighbours; an empty array gives null rather than an
 * empty string.
 */
package com.welrorel.stockchart.utils;

public class StringUtils {

    public static String join(String[] s, String separator) {
        if (s.length == 0)
            return null;
        final StringBuilder sb = new StringBuilder(s[0]);
        for (int i = 1; i < s.length; i++)
            sb.append(separator).append(s[i]);
        return sb.toString();
    }

}
