/*
 * Paints a vertical colour scale: a rectangle filled with an evenly spaced linear gradient of the
 * colorBar colours, rebuilt on every draw so that setColorBar takes effect on the next frame.
 */
package com.bravolor.sdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.bravolor.sdk.manager.BravolorMedicalAlgoManager;

public class ColorBarShaderView extends View {

    private int[] colorBar;
    private LinearGradient linearGradient;// 线性渐变
    private int height = 0;
    private Paint mPaint;


    public ColorBarShaderView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        colorBar = BravolorMedicalAlgoManager.getInstance().getColorBar(1, 1);
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
    }

    public void setColorBar(int[] colorBar) {
        this.colorBar = colorBar;
        invalidate();
    }


    //绘制
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The bar covers the top 256/480 of the view in integer math, e.g. a 960-pixel view gives
        // 512; the gradient runs from y=height up to 0, so colorBar[0] sits at the bar's bottom.
        height = getHeight() * 256 / 480;
        linearGradient = new LinearGradient(0, height, 0, 0, colorBar, null, Shader.TileMode.CLAMP);
        mPaint.setShader(linearGradient);
        canvas.drawRect(0, 0, getWidth(), height, mPaint);

    }
}
