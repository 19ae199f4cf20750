/*
 * Feeds MeasureDepth synthetic 150 by 480 grey images with a known boundary row per column and
 * checks the returned array: the depth found, or a negative code when there is not one clear
 * boundary.
 */
package com.bravolor.fat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class MeasureDepthTest {
    private static final int W = 150;
    private static final int H = 480;

    /** Skin band on top, dark speckled fat, a bright boundary at rows[x], muscle below. */
    static Bitmap image(int[] rows) {
        // The fixed seed makes the speckle, and so the result, the same on every run.
        Random random = new Random(7);
        int[] pixels = new int[W * H];
        for (int x = 0; x < W; x++) {
            for (int y = 0; y < H; y++) {
                int v = y < 12 ? 210 : 25 + random.nextInt(20);
                // A row of 0 means no boundary in that column; otherwise rows rows[x] to rows[x] +
                // 7 are bright, 60 to 67 for depth 60, and muscle-level grey follows.
                if (rows[x] > 0 && y >= rows[x]) {
                    v = y < rows[x] + 8 ? 230 : 70 + random.nextInt(20);
                }
                pixels[y * W + x] = Color.rgb(v, v, v);
            }
        }
        return Bitmap.createBitmap(pixels, W, H, Bitmap.Config.ARGB_8888);
    }

    static int[] flat(int row) {
        int[] rows = new int[W];
        java.util.Arrays.fill(rows, row);
        return rows;
    }

    @Test
    public void findsTheBoundaryAtItsDepth() {
        MeasureDepth.ParaSet(2, 40);
        for (int depth : new int[]{60, 240}) {
            int[] r = MeasureDepth.DrawBitmap(image(flat(depth)), 1, 0);
            assertEquals(depth, r[0]);
            // Besides the depth in r[0], r[1] must be 4 + 2 * 150 = 304 and r[145], that is 5 + 2
            // * 70, must repeat the depth.
            assertEquals(4 + 2 * W, r[1]);
            assertEquals(depth, r[5 + 2 * 70]);
        }
    }

    @Test
    public void failsWithoutOneBoundary() {
        MeasureDepth.ParaSet(2, 40);
        // skin only
        assertEquals(-2, MeasureDepth.DrawBitmap(image(flat(0)), 1, 0)[0]);
        // the probe moved: the boundary jumps between two depths
        int[] rows = flat(80);
        for (int x = 0; x < W; x += 2) {
            // Even columns get 300 and odd ones keep 80, so the boundary alternates between two
            // depths.
            rows[x] = 300;
        }
        assertEquals(-3, MeasureDepth.DrawBitmap(image(rows), 1, 0)[0]);
        // no echo at all
        int[] black = new int[W * H];
        java.util.Arrays.fill(black, Color.BLACK);
        assertEquals(-4, MeasureDepth.DrawBitmap(Bitmap.createBitmap(black, W, H, Bitmap.Config.ARGB_8888), 1, 0)[0]);
        assertTrue(MeasureDepth.DrawBitmap(null, 1, 0)[0] <= 1);
    }
}
