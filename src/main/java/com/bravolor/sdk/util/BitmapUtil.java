/*
 * Writes a bitmap as a PNG file into the app's external cache directory; any I/O error is printed
 * rather than thrown.
 */
package com.bravolor.sdk.util;

import android.graphics.Bitmap;

import org.xutils.x;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {

    /**
     * Saves the bitmap as fileName.png in the app's external cache directory.
     */
    public static void saveFileByBitmap(Bitmap bitmap, String fileName) {
        // Reusing a fileName overwrites the earlier file.
        try (FileOutputStream out = new FileOutputStream(new File(x.app().getExternalCacheDir(), fileName + ".png"))) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
