package com.talbetro.util;

import java.util.Arrays;
import java.util.List;

/**
 * Joins lists of values for the logs.
 */
public final class StringUtil {
    private StringUtil() {
    }

    /**
     * The values joined by ", "; an empty string for a null list.
     */
    public static String convertToString(List<String> values) {
        return values != null ? String.join(", ", values) : "";
    }

    /**
     * The values joined by ", "; an empty string for a null array.
     */
    public static String convertToString(String[] values) {
        return values != null ? convertToString(Arrays.asList(values)) : "";
    }
}
