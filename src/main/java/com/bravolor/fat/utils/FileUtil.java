/*
 * Adds a mounted-storage check to the SDK's file helper.
 */
package com.bravolor.fat.utils;

import android.os.Environment;

// createOrExistsDir is the SDK's
public class FileUtil extends com.bravolor.sdk.util.FileUtil {

    public static boolean hasSdcard() {
        // Read-only mounts report a different state and give false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
