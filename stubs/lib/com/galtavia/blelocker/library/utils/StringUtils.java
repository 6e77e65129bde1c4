// Stand-in for the TOP lock library's StringUtils.
package com.galtavia.blelocker.library.utils;

public class StringUtils {
    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    /** Two bytes, big-endian unsigned, as a decimal string. */
    public static String getVolumn(byte[] b) {
        return String.valueOf((b[0] & 0xff) << 8 | (b[1] & 0xff));
    }
}
