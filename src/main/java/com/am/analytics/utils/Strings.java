/*
 * Maps null to an empty string and returns any other string unchanged.
 */
package com.am.analytics.utils;

public class Strings {

    public static String safe(String string) {
        return string != null ? string : "";
    }
}
