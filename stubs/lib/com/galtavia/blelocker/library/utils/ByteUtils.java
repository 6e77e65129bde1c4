// Stand-in for the TOP lock library's ByteUtils: the byte helpers the packet classes use.
package com.galtavia.blelocker.library.utils;

import java.util.Arrays;

public class ByteUtils {
    public static final byte[] EMPTY_BYTES = new byte[0];

    public static int ubyteToInt(byte b) {
        return b & 0xff;
    }

    public static byte intToByte(int i) {
        return (byte) i;
    }

    public static byte[] byteMerger(byte a, byte b) {
        return new byte[]{a, b};
    }

    public static byte[] byteMerger(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    public static byte[] byteCut(byte[] b, int off, int len) {
        byte[] r = new byte[len];
        System.arraycopy(b, off, r, 0, len);
        return r;
    }

    /** Cuts the string to len characters or pads it on the right with '0'. */
    public static String str2Len2(String s, int len) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < len) sb.append('0');
        return sb.substring(0, len);
    }

    /** Pads with 0x00 to a multiple of 16 bytes. */
    public static byte[] wrapLen16(byte[] b) {
        return Arrays.copyOf(b, (b.length + 15) / 16 * 16);
    }
}
