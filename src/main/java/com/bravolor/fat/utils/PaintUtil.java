/*
 * Text width in pixels at the paint's current size and typeface.
 */
package com.bravolor.fat.utils;

import android.graphics.Paint;

public class PaintUtil {

    public static float getTextWidth(Paint paint, String text) {
        return paint.measureText(text);
    }
}
