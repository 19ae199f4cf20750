/*
 * Writes UTF-8 text to a file and reports failure as false instead of throwing.
 */
package com.bravolor.fat.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class FileIOUtils {

    // 写字符串到文件 (覆盖), 父目录不存在时创建
    public static boolean writeFileFromString(String filePath, String content) {
        if (filePath == null || content == null) {
            return false;
        }
        File file = new File(filePath);
        // A bare file name has no parent and is opened relative to the working directory;
        // otherwise, if the parent directory cannot be created, the method returns false before
        // opening the file.
        if (file.getParentFile() != null && !FileUtil.createOrExistsDir(file.getParent())) {
            return false;
        }
        // try-with-resources closes the stream even when write fails.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
