package com.bravolor.fat.utils;

public class ByteUtil {

    // "23E4" -> {0x23, (byte) 0xE4}; spaces are ignored
    public static byte[] hexStringToByteArray(String s) {
        s = s.replace(" ", "");
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len - 1; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    // packed image line (BLE rate level != 0): each byte holds two 4-bit samples, high nibble first
    public static byte[] dataConversion(byte[] data) {
        byte[] out = new byte[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[2 * i] = (byte) (data[i] & 0xF0);
            out[2 * i + 1] = (byte) ((data[i] & 0x0F) << 4);
        }
        return out;
    }
}
