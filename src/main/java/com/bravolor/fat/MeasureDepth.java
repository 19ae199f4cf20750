package com.bravolor.fat;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bravolor.fat.manager.FatConfigManager;

/**
 * Finds the fat layer on an image of collected echo lines: each column is one line, row 0 is the
 * skin side. In each column the bright skin band at the top is skipped, then the boundary is the
 * first row where the echo rises to half of its strongest value below the skin.
 * DrawBitmap returns {thickness in rows, used length, columns with a boundary, columns, then one
 * (column, boundary row) pair per column}; a thickness of 1 or below is a failure:
 * -2 no boundary in most columns, -3 the boundary scatters (the probe moved), -4 no echo at all.
 */
public class MeasureDepth {
    /** Grey levels an echo must rise above the floor of its line. */
    private static final int MIN_CONTRAST = 40;
    private static final int MIN_COLUMNS = 10;
    /** Scatter of the boundary, in mm, still counted as one layer. */
    private static final float TOLERANCE_MM = 1.5f;
    private static final int SMOOTH = 2;

    /** mm shown over the whole image height, 0 until ParaSet. */
    private static float sImageDepthMm;

    public static void ParaSet(float depth, float ocxo) {
        sImageDepthMm = FatConfigManager.getInstance().getAlgoDepth((int) ocxo, (int) depth);
    }

    public static int[] DrawBitmap(Bitmap bitmap, int bytePx, int bodyPosition) {
        // The boundary search is the same for every body position.
        if (bitmap == null || bitmap.getWidth() < MIN_COLUMNS) {
            return new int[]{0, 4, 0, 0};
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        int[] result = new int[4 + 2 * w];
        result[1] = result.length;
        result[3] = w;
        int[] rows = new int[w];
        int silent = 0;
        int[] line = new int[h];
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                int c = pixels[y * w + x];
                line[y] = (Color.red(c) + Color.green(c) + Color.blue(c)) / 3;
            }
            rows[x] = findBoundary(line, smooth(line));
            if (rows[x] < 0) {
                silent++;
            }
            result[4 + 2 * x] = x;
        }
        if (silent > w / 2) {
            result[0] = -4;
            return result;
        }
        int found = 0;
        for (int row : rows) {
            if (row > 0) {
                found++;
            }
        }
        result[2] = found;
        if (found < w / 2) {
            result[0] = -2;
            return result;
        }
        int[] sorted = new int[found];
        for (int x = 0, i = 0; x < w; x++) {
            if (rows[x] > 0) {
                sorted[i++] = rows[x];
            }
        }
        java.util.Arrays.sort(sorted);
        int median = sorted[found / 2];
        float tolerance = sImageDepthMm > 0 ? TOLERANCE_MM * h / sImageDepthMm : h / 30f;
        long sum = 0;
        int near = 0;
        for (int x = 0; x < w; x++) {
            if (rows[x] > 0 && Math.abs(rows[x] - median) <= Math.max(2, tolerance)) {
                result[5 + 2 * x] = rows[x];
                sum += rows[x];
                near++;
            }
        }
        if (near * 10 < found * 6) {
            result[0] = -3;
            return result;
        }
        result[0] = Math.round((float) sum / near);
        if (bitmap.isMutable()) {
            for (int x = 0; x < w; x++) {
                if (result[5 + 2 * x] > 0) {
                    bitmap.setPixel(x, result[5 + 2 * x], Color.YELLOW);
                }
            }
        }
        return result;
    }

    private static int[] smooth(int[] line) {
        int[] out = new int[line.length];
        for (int y = 0; y < line.length; y++) {
            int sum = 0;
            int n = 0;
            for (int k = Math.max(0, y - SMOOTH); k <= Math.min(line.length - 1, y + SMOOTH); k++) {
                sum += line[k];
                n++;
            }
            out[y] = sum / n;
        }
        return out;
    }

    /** Boundary row of one line, 0 when it has none, -1 when the line holds no echo at all. */
    private static int findBoundary(int[] raw, int[] line) {
        int min = 255;
        int max = 0;
        for (int v : line) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        if (max - min < MIN_CONTRAST) {
            return -1;
        }
        int half = min + (max - min) / 2;
        // skip the skin band at the top and its falling edge
        int y = 0;
        while (y < line.length && line[y] >= half) {
            y++;
        }
        while (y + 1 < line.length && line[y + 1] < line[y]) {
            y++;
        }
        int skinEnd = Math.max(1, y);
        int floor = 255;
        int peak = 0;
        for (int k = y; k < line.length; k++) {
            floor = Math.min(floor, line[k]);
            peak = Math.max(peak, line[k]);
        }
        if (peak - floor < MIN_CONTRAST) {
            return 0;
        }
        int level = floor + (peak - floor) / 2;
        for (; y < line.length; y++) {
            if (line[y] >= level) {
                // the smoothed line finds the echo, the raw one places its edge
                for (int k = Math.max(skinEnd, y - SMOOTH); k < y + SMOOTH && k < raw.length; k++) {
                    if (raw[k] >= level) {
                        return k;
                    }
                }
                return y;
            }
        }
        return 0;
    }
}
