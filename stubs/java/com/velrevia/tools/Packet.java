package com.velrevia.tools;

/**
 * Stand-in for the HD camera SDK's byte helpers.
 */
public class Packet {

    /** The text before the first NUL byte. */
    public static String getString(byte[] data) {
        int n = 0;
        while (n < data.length && data[n] != 0) {
            n++;
        }
        return new String(data, 0, n);
    }

    public static int byteArrayToInt_Little(byte[] data, int pos) {
        return (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16
                | (data[pos + 3] & 0xff) << 24;
    }
}
