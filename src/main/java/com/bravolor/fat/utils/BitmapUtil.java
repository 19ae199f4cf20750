package com.bravolor.fat.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.bravolor.fat.common.Constant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * The echo lines of the running measurement (one byte per depth sample, sBitmapHight samples a
 * line) and the app's image files.
 */
public class BitmapUtil {

    // lines received since the count was last reset
    public static int frame = 0;
    // samples (image rows) per line
    public static int sBitmapHight = 480;
    // bytes per sample
    public static int bytePx = 1;

    private static final List<byte[]> mLinkedList = Collections.synchronizedList(new LinkedList<byte[]>());

    public static void initList() {
        mLinkedList.clear();
        frame = 0;
    }

    public static List<byte[]> getmLinkedList() {
        return mLinkedList;
    }

    // 采集的线拼成图像: one column per line, row 0 nearest the skin, grey = sample value
    public static Bitmap getImageOneDimensional() {
        List<byte[]> lines;
        synchronized (mLinkedList) {
            lines = new ArrayList<>(mLinkedList);
        }
        if (lines.isEmpty()) {
            return null;
        }
        int w = lines.size();
        int h = sBitmapHight;
        int[] pix = new int[w * h];
        for (int i = 0; i < w; i++) {
            byte[] line = lines.get(i);
            for (int j = 0; j < h; j++) {
                int v = j * bytePx < line.length ? line[j * bytePx] & 0xFF : 0;
                pix[j * w + i] = Color.argb(255, v, v, v);
            }
        }
        return Bitmap.createBitmap(pix, w, h, Bitmap.Config.ARGB_8888);
    }

    // 截图, saved as PNG; returns its path, null on failure
    public static String screenShots(View view) {
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        String dir = Constant.APP_DIR_PATH + "/screenshots/";
        String name = System.currentTimeMillis() + ".png";
        try {
            saveBitmap(bitmap, dir, name);
            return dir + name;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void saveBitmap(Bitmap bitmap, String dir, String name) throws IOException {
        FileUtil.createOrExistsDir(dir);
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // PNG bytes of the bitmap, for upload
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    // 压缩: the picture at path, decoded to at most 1280 px on its longer side
    public static Bitmap getCompressImage(String path) {
        return decodeSampled(path, 1280);
    }

    // JPEG under Constant.IMAGEPATH
    public static void saveImg(Bitmap bitmap, String name) throws IOException {
        FileUtil.createOrExistsDir(Constant.IMAGEPATH);
        try (FileOutputStream out = new FileOutputStream(new File(Constant.IMAGEPATH, name))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
    }

    // thumbnail of at most 300 px on its longer side
    public static Bitmap decodeFile(File file) {
        return decodeSampled(file.getAbsolutePath(), 300);
    }

    private static Bitmap decodeSampled(String path, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > maxSide) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
