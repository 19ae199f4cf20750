/*
 * Draws a plot of comma-separated integer samples. It fills a white background and draws a border
 * inset by margin, with a -300..300 y scale on the left and x ticks 0..490 along the horizontal
 * centre line. Every 20 ticks a second row shows a depth value derived from getAlgoDepth(ocxo,
 * depth) and BitmapUtil.sBitmapHight. Over a grey grid, each sample becomes a blue vertical bar
 * from the centre line. setDepth and setValuesArray invalidate, while setOcxo only stores and
 * waits for the next redraw.
 */
package com.bravolor.fat.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.fat.utils.BitmapUtil;
import com.bravolor.fat.utils.PaintUtil;
import com.bravolor.sdk.util.NumberUtil;

public class LineView extends View {

    private int ocxo;
    private int depth;
    private int[] array;

    /**
     * Inset in pixels between the view edge and the plot border, which leaves room for labels.
     */
    int margin = 40;

    /**
     * Listed top to bottom. Seven labels give six equal bands, with 0 on the centre line.
     */
    String[] strYScaleStrings = {"300", "200", "100", "0", "-100", "-200", "-300"};

    String[] strXScaleStrings = {"0", "100", "200", "300", "400", "500"};

    String[] valuesArray = null;

    Paint paint = new Paint();
    Rect rectRect = new Rect();

    Path linePath = new Path();


    public LineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOcxo(int ocxo){
        this.ocxo = ocxo;

    }

    public void setDepth(int depth) {
        this.depth = depth;
        invalidate();
    }

    public void setArray(int[] array) {
        this.array = array;
    }

    public void setValuesArray(String value) {
        // Every field must parse as an int, or onDraw throws NumberFormatException.
        this.valuesArray = value.split(",");
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

        rectRect.set(margin,
                margin,
                getWidth() - margin,
                getHeight() - margin);
        paint.setStyle(Style.STROKE);
        paint.setColor(Color.BLACK);
        canvas.drawRect(rectRect, paint);



        paint.setTextSize(20);
        paint.setStyle(Style.FILL);

        for (int i = 0; i < strYScaleStrings.length; i++) {
            // With a plot height of 600, i=3 gives y = top+300, labelled 0, the centre line.
            Integer y = rectRect.top + rectRect.height() * i / (strYScaleStrings.length - 1);
            canvas.drawLine(rectRect.left - 10, y, rectRect.left, y, paint);
            canvas.drawText(strYScaleStrings[i], 5, y - 5, paint);
        }

        paint.setColor(Color.BLACK);
        float bound = FatConfigManager.getInstance().getAlgoDepth(ocxo, depth);

        // The loop steps by 10 from 0 up to 490, so 500 itself gets no tick.
        for (int i = 0; i < Integer.parseInt(strXScaleStrings[strXScaleStrings.length - 1]); i += 10) {
            Integer x = rectRect.left + rectRect.width() * i / Integer.parseInt(strXScaleStrings[strXScaleStrings.length - 1]);
            paint.setStrokeWidth(1);
            canvas
                    .drawLine(x, rectRect.height() / 2 + rectRect.top, x, rectRect.height() / 2 + rectRect.top + 10, paint);
            paint.setStrokeWidth(0.01f);

            float textWidth = PaintUtil.getTextWidth(paint,i + "");
            canvas.drawText(i + "", x - textWidth / 2,
                    rectRect.height() / 2 + rectRect.top + 30, paint);
            if (i % 20 == 0) {
                // Depth label = bound * i / sBitmapHight, to one decimal. With bound 5 and
                // sBitmapHight 500, tick 100 reads 1.0.
                String formatDepth = NumberUtil.decimalPointStr(((double) bound * i / BitmapUtil.sBitmapHight), 1);
                float formatDepthWidth = PaintUtil.getTextWidth(paint,formatDepth);
                canvas.drawText(formatDepth, x - formatDepthWidth / 2,
                        rectRect.height() / 2 + rectRect.top + 50, paint);
            }
        }

        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(1);
        // Draws only the interior grid lines, 4 vertical and 5 horizontal, so they do not overdraw
        // the border.
        for (int i = 0; i < strXScaleStrings.length - 2; i++) {
            Integer x = rectRect.left + rectRect.width() * (i + 1) / (strXScaleStrings.length - 1);
            canvas.drawLine(x, rectRect.bottom, x, rectRect.top, paint);
        }

        for (int i = 0; i < strYScaleStrings.length - 2; i++) {
            Integer y = rectRect.top + rectRect.height() * (i + 1) / (strYScaleStrings.length - 1);
            canvas.drawLine(rectRect.left, y, rectRect.right, y, paint);
        }

        paint.setStyle(Style.STROKE);
        paint.setPathEffect(null);
        paint.setColor(Color.BLUE);
        paint.setStrokeWidth(1);

        if (valuesArray != null) {
            for (int i = 0; i < valuesArray.length; i++) {
                int v = Integer.parseInt(valuesArray[i]);
                Log.e("lineview", "============v===" + v);
                // Sample i sits at x = left + width*i/500, and its bar rises v*height/600 from the
                // centre line in integer arithmetic. v=300 reaches the top border and -300 the
                // bottom. Samples past index 500 fall right of the border.
                canvas.drawLine(rectRect.width() * i / 500 + rectRect.left, rectRect.height() / 2 + rectRect.top,
                        rectRect.width() * i / 500 + rectRect.left, rectRect.height() / 2 + rectRect.top - v * rectRect.height() / 600, paint);
            }
        }

    }

}
