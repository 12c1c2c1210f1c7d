package com.xm.util;

/**
 * Base64 as RequestBuilder calls it; the flags are android.util.Base64's (2 is NO_WRAP).
 */
public class Base64 {
    public static String encodeToString(byte[] input, int flags) {
        return android.util.Base64.encodeToString(input, flags);
    }
}
