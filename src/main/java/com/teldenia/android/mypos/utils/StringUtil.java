package com.teldenia.android.mypos.utils;

public class StringUtil {

    /**
     * True for null or "". Whitespace counts as content.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
