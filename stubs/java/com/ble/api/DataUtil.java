/*
 * Stand-in for com.ble.api.DataUtil of the vendor BLE link library (not served by any registry).
 * Own code, written from the app's calls.
 */
package com.ble.api;

public class DataUtil {
    /**
     * Upper-case two-digit hex per byte, one space between bytes: {0x7B, 0x30} gives "7B 30".
     * Empty for null or no bytes.
     */
    public static String byteArrayToHex(byte[] bytes) {
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Hex digits without separators, any case; an odd count is read with a leading 0 ("1" gives
     * {0x01}). Null for null or empty.
     */
    public static byte[] hexToByteArray(String hex) {
        if (hex == null || hex.isEmpty()) return null;
        if (hex.length() % 2 != 0) hex = "0" + hex;
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
