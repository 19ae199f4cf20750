package com.bravolor.sdk.util;

import java.io.File;

public class FileUtil {

    /**
     * Deletes the file at the path; false when there is none or it stays.
     */
    public static boolean deleteFile(String filePath) {
        return filePath != null && deleteFile(new File(filePath));
    }

    public static boolean deleteFile(File file) {
        return file != null && file.isFile() && file.delete();
    }

    public static boolean isFileExists(File file) {
        return file != null && file.exists();
    }

    /**
     * True when the directory exists afterwards.
     */
    public static boolean createOrExistsDir(String dirPath) {
        File dir = new File(dirPath);
        return dir.isDirectory() || dir.mkdirs();
    }
}
