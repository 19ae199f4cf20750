package com.bravolor.sdk.util;

import org.xutils.x;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Big-endian numbers in device frames, hex text and raw dumps.
 */
public class ByteUtil {

    /**
     * The unsigned 16-bit number at offset.
     */
    public static int getIntByShort(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    /**
     * The 32-bit number at offset.
     */
    public static int getInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    /**
     * Upper-case hex, two digits a byte.
     */
    public static String bytesToHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Saves the bytes as fileName.bin in the app's external cache directory.
     */
    public static void writeBytesToFile(byte[] data, String fileName) {
        try (FileOutputStream out = new FileOutputStream(new File(x.app().getExternalCacheDir(), fileName + ".bin"))) {
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
