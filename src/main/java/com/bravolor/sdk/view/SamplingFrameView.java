/*
 * Overlays a sampling frame on a 640×480 source area that is scaled to the view's width and
 * centred vertically, marking only the four corners of a quadrilateral with short strokes. Callers
 * pass source coordinates to a setRect overload, which scales them and offsets y into the x1..y4
 * fields, then invalidates so onDraw reads them. The ten-argument form also slides corners 1 and 2
 * along edges 1→4 and 2→3 by point 5's distance from edge 1→2. setIsClick only switches the stroke
 * colour.
 */
package com.bravolor.sdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.bravolor.sdk.util.PointUtil;

public class SamplingFrameView extends View {
    private static final String TAG = "MarginView";
    private float mEdgeWidth;
    private float mEdgeHeight;
    private float mStartX;
    private float mStartY;
    private Paint mPaint;
    private Context mContext;

    float x1;
    float y1;
    float x2;

    float y2;
    float x3;
    float y3;
    float x4;
    float y4;
    float x5;
    float y5;

    public SamplingFrameView(Context context) {
        this(context, null);
    }

    public SamplingFrameView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SamplingFrameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView();
    }

    private void initView() {
        mPaint = new Paint();
        mPaint.setStrokeWidth(3);
        mPaint.setColor(Color.parseColor("#fff13451"));
        mPaint.setAntiAlias(true);
    }

    /**
     * True restores the stroke colour set in initView and false switches to white; either way the
     * view redraws.
     */
    public void setIsClick(boolean isClick){
        mPaint.setColor(isClick?Color.parseColor("#fff13451"):Color.WHITE);
        invalidate();
    }

    private float scale;//画布缩放比例
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The source frame is 640 wide, so w=1080 gives scale 1.6875; setRect reads scale and
        // getHeight, so it needs the view to have been sized.
        scale = w*1f/640;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each stroke is length pixels long along its edge: the edge vector divided by that edge's
        // lineDis result gives a unit step, which is scaled by 20.
        int length = 20;
        float x12 = (float) PointUtil.lineDis(x1, y1, x2, y2);
        float x41 = (float) PointUtil.lineDis(x4, y4, x1, y1);
        float x23 = (float) PointUtil.lineDis(x2, y2, x3, y3);
        float x34 = (float) PointUtil.lineDis(x3, y3, x4, y4);

        //左上横
        canvas.drawLine(
                x1, y1,
                x1 + ((x2 - x1) * length / x12), y1 + ((y2 - y1) * length / x12), mPaint);
        //左上竖
        canvas.drawLine(
                x1, y1,
                x1 + ((x4 - x1) * length / x41), y1 + ((y4 - y1) * length / x41), mPaint);
        //右上横
        canvas.drawLine(
                x2, y2,
                x2 - ((x2 - x1) * length / x12), y2 - ((y2 - y1) * length / x12), mPaint);
        // Right-top vertical: from corner 2 toward corner 3.
        canvas.drawLine(
                x2, y2,
                x2 + ((x3 - x2) * length / x23), y2 + ((y3 - y2) * length / x23), mPaint);
        //右下竖
        canvas.drawLine(
                x3, y3,
                x3 - ((x3 - x2) * length / x23), y3 - ((y3 - y2) * length / x23), mPaint);
        // Right-bottom horizontal: from corner 3 toward corner 4.
        canvas.drawLine(
                x3, y3,
                x3 - ((x3 - x4) * length / x34), y3 - ((y3 - y4) * length / x34), mPaint);
        //左下竖
        canvas.drawLine(
                x4, y4,
                x4 - ((x4 - x1) * length / x41), y4 - ((y4 - y1) * length / x41), mPaint);
        // Left-bottom horizontal: from corner 4 toward corner 3.
        canvas.drawLine(
                x4, y4,
                x4 + ((x3 - x4) * length / x34), y4 + ((y3 - y4) * length / x34), mPaint);
    }

    /**
     * Turns a box into corners in the order top-left, top-right, bottom-right, bottom-left and
     * passes raw source values on, because the eight-argument overload does the scaling.
     */
    public void setRect(float width, float height, float x, float y) {
        float pY = (getHeight()-scale*480)/2;
        mEdgeWidth = width*scale;
        mEdgeHeight = height*scale;
        mStartX = x*scale;
        mStartY = y*scale + pY;
        // onDraw draws the corners: those of the upright rectangle
        setRect(x, y, x + width, y, x + width, y + height, x, y + height);
        invalidate();
    }

    public void setRect(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        // pY centres the scaled 480-high frame: a height of 1920 with scale 1.6875 gives
        // (1920-810)/2 = 555, so source point (100,100) lands at (168.75, 723.75).
        float pY = (getHeight()-scale*480)/2;

        this.x1 = x1*scale;
        this.y1 = y1*scale+pY;
        this.x2 = x2*scale;
        this.y2 = y2*scale+pY;
        this.x3 = x3*scale;
        this.y3 = y3*scale+pY;
        this.x4 = x4*scale;
        this.y4 = y4*scale+pY;
        Log.i(TAG, "setRect: "+ toString());
        invalidate();
    }

    public void setRect(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4 , float x5, float y5) {
        float pY = (getHeight()-scale*480)/2;

        this.x1 = x1*scale;
        this.y1 = y1*scale+pY;
        this.x2 = x2*scale;
        this.y2 = y2*scale+pY;
        this.x3 = x3*scale;
        this.y3 = y3*scale+pY;
        this.x4 = x4*scale;
        this.y4 = y4*scale+pY;
        this.x5 = x5*scale;
        this.y5 = y5*scale+pY;

        Log.i(TAG, "setRect1: "+ toString());

        // x14 and x23 serve as the lengths of the left and right edges.
        float x14 = (float) PointUtil.lineDis(this.x4,this.y4,this.x1,this.y1);
        float x23 = (float) PointUtil.lineDis(this.x2,this.y2,this.x3,this.y3);
        //求五点到边界点的垂直距离
        double ax15 = PointUtil.alSegmentDis(this.x5, this.y5, new PointF(this.x1,this.y1), new PointF(this.x2,this.y2));
        //五点到垂足的距离与整边比例相等来得出垂足点
        float XiA = (float) (this.x1 +((this.x4 - this.x1) * ax15 /x14));
        float YiA = (float) (this.y1 +((this.y4 - this.y1) * ax15 /x14));
        float XiB = (float) (this.x2 +((this.x3 - this.x2) * ax15 /x23));
        float YiB = (float) (this.y2 +((this.y3 - this.y2) * ax15 /x23));

        // onDraw then marks corners 1 and 2 at the shifted points; x5,y5 stay stored but are not
        // drawn.
        this.x1 = XiA;
        this.y1 = YiA;
        this.x2 = XiB;
        this.y2 = YiB;

        invalidate();
    }

    @Override
    public String toString() {
        return "SamplingFrameView{" +
                "x1=" + x1 +
                ", y1=" + y1 +
                ", x2=" + x2 +
                ", y2=" + y2 +
                ", x3=" + x3 +
                ", y3=" + y3 +
                ", x4=" + x4 +
                ", y4=" + y4 +
                ", x5=" + x5 +
                ", y5=" + y5 +
                '}';
    }
}
