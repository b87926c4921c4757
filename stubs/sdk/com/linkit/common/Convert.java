/* Stand-in for the outside byte helpers that BleBase calls. */
package com.linkit.common;

public class Convert {

    /** The XOR of data[start] up to data[end - 1]. */
    public static byte getXor(byte[] data, int start, int end) {
        byte xor = 0;
        for (int i = start; i < end; i++) {
            xor ^= data[i];
        }
        return xor;
    }

    /** The bytes as hex text, spaced when spaced is true. */
    public static String bytesToHexString(byte[] data, boolean spaced) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (spaced && sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
