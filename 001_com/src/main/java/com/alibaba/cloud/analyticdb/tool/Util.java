/*
 * Turns a hex string into bytes, two digits per byte.
 */
package com.alibaba.cloud.analyticdb.tool;

public class Util {

    /**
     * "0d0a" gives the bytes 0x0d 0x0a.
     */
    public static byte[] hexStringToByteArray(String hex) {
        // Halving rounds down, so an odd final digit is dropped.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
