package ru.daldatia.assistant.utils;

public class StringUtils {
    /**
     * Joins the given values with commas. If quoteValues is true, then
     * each value is surrounded with quotes: " will be appended to the beginning
     * and end of value.
     * <p>
     * For instance:
     * <code>StringUtils.join(false, "key1", "key2");</code> will return
     * <code>key1,key2</code>.
     * <code>StringUtils.join(true, "key1", "key2");</code> will return <code>"key1","key2"</code>.
     */
    public static String join(final boolean quoteValues, final String... values) {
        StringBuilder sb = new StringBuilder(quoteValues ? quote(values[0])
                : values[0]);
        for (int i = 1; i < values.length; ++i) {
            sb.append(",").append((quoteValues ? quote(values[i]) : values[i]));
        }
        return sb.toString();
    }
    public static String quote(String value) {
        // A null value becomes "null" inside the quotes.
        return "\"" + value + "\"";
    }
}
