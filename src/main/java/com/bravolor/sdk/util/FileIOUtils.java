/*
 * Reads a whole file into memory, returning null when it cannot be read.
 */
package com.bravolor.sdk.util;

import org.xutils.common.util.IOUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileIOUtils {

    /**
     * The whole file, or null when it can't be read.
     */
    public static byte[] readFile2BytesByStream(String filePath) {
        InputStream in = null;
        try {
            in = new FileInputStream(filePath);
            // A missing file throws FileNotFoundException, which is an IOException, so that case
            // also returns null.
            return IOUtil.readBytes(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            IOUtil.closeQuietly(in);
        }
    }
}
