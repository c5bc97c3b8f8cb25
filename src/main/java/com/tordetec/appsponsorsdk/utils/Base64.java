package com.tordetec.appsponsorsdk.utils;

/**
 * The SDK's Base64, handing on to Android's; the flags are android.util.Base64's.
 */
public class Base64 {

    /**
     * Flags pass through unchanged, so callers give android.util.Base64 constants such as NO_WRAP.
     */
    public static String encodeToString(byte[] input, int flags) {
        return android.util.Base64.encodeToString(input, flags);
    }

    public static byte[] decode(String str, int flags) {
        return android.util.Base64.decode(str, flags);
    }
}
