/*
 * An editable dashed cubic Bezier drawn across a four-cornered frame, with two handles sliding
 * along the frame's left and right edges and two control points sliding along guide lines between
 * them. Corners arrive in source units through initPoint or setRect, which convert them to view
 * pixels and call initData to place or shift the curve; each path then triggers onDraw. While
 * editing is enabled, onTouchEvent picks the nearest handle on touch-down and changePoint drags
 * it. The listener gets the curve's geometry back in source units from calculationPoint, which
 * also saves the four curve points to SharedPreferences so a later initPoint can restore them.
 */
package com.bravolor.sdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.bravolor.sdk.entity.Coordinate;
import com.bravolor.sdk.util.JsonUtil;
import com.bravolor.sdk.util.PointUtil;
import com.bravolor.sdk.util.SharedPreferencesUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SamplingLineView extends View {

    /**
     * Dashed stroke used for the curve; its colour is swapped by setIsClick.
     */
    private Paint mPaint;
    /**
     * SharedPreferences key under which calculationPoint stores the curve and initPoint reads it
     * back.
     */
    private static final String sSAMPLINEVIEW = "samplineview";
    private float bitmapWidth, bitmapHeight; // 图片的宽高
    private int centerX, centerY;   // 画布的中心坐标轴
    /**
     * Pixels per source unit, equal to view width / 640 and set only in onSizeChanged; it stays 0
     * until the first layout.
     */
    private float scale;

    private boolean mode = true;
    /**
     * Which handle the current drag moves; chosen on ACTION_DOWN and reused for every ACTION_MOVE.
     */
    private State mState = State.POINT1;

    /**
     * START and END are the curve's endpoints on the left and right edges; POINT1 and POINT2 are
     * its two control points.
     */
    private enum State {
        START,
        POINT1,
        POINT2,
        END
    }

    /**
     * Curve geometry in view pixels, mutated in place by initData, changePoint and initPoint.
     */
    private PointF start, end, control1, control2;
    private boolean mIsClick;
    private boolean isFirst = true;
    private float[] pointY;
    private ArrayList<PointF> mPointFArrayList;
    private float mStartX, mStartY;
    private float mEndY, mEdgeWidth, mEdgeHeight;

    private static final String TAG = "BezierNewView";

    /**
     * Notified from onDraw after a programmatic layout and from ACTION_UP after a drag; null
     * disables notifications.
     */
    private onBrzieListerner mListerner;

    public void setOnBrzieListerner(onBrzieListerner listerner) {
        mListerner = listerner;
    }

    public SamplingLineView(Context context) {
        this(context, null);
    }

    public SamplingLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SamplingLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Creates the four curve points as objects that later code only mutates, so they must exist
     * before any setRect or touch.
     */
    private void initView() {
        mPaint = new Paint();
        mPaint.setColor(Color.parseColor("#fff13451"));
        mPaint.setStrokeWidth(1);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        // Dashes of 10 on and 10 off, starting 3 into the pattern.
        PathEffect pathEffect = new DashPathEffect(new float[]{10, 10}, 3);
        mPaint.setPathEffect(pathEffect);
        pointY = new float[640];
        start = new PointF(0, 0);
        end = new PointF(0, 0);
        control1 = new PointF(0, 0);
        control2 = new PointF(0, 0);
    }

    /**
     * Enabling also restores the accent colour; disabling paints white and makes onTouchEvent pass
     * events to the superclass.
     */
    public void setIsClick(boolean isClick) {
        mIsClick = isClick;
        mPaint.setColor(isClick ? Color.parseColor("#fff13451") : Color.WHITE);
        invalidate();
    }

    /**
     * Expects the view to be laid out, because scale and getHeight() feed every conversion; before
     * onSizeChanged scale is 0 and every x maps to 0 and every y to half the height.
     */
    public void initPoint(String str) {

        // A non-empty saved value means the curve was edited before, so its points are restored
        // instead of being recomputed by initData.
        String point = SharedPreferencesUtil.getString(getContext(), sSAMPLINEVIEW, "");
        // The saved string holds start, control1, control2 and end as eight comma-separated
        // floats, in the order calculationPoint writes them; its trailing comma yields no extra
        // element after split.
        if (!point.equals("")) {
            start.x = Float.parseFloat(point.split(",")[0]);
            start.y = Float.parseFloat(point.split(",")[1]);
            control1.x = Float.parseFloat(point.split(",")[2]);
            control1.y = Float.parseFloat(point.split(",")[3]);
            control2.x = Float.parseFloat(point.split(",")[4]);
            control2.y = Float.parseFloat(point.split(",")[5]);
            end.x = Float.parseFloat(point.split(",")[6]);
            end.y = Float.parseFloat(point.split(",")[7]);
            // Corners are converted here rather than through setRect, so mLastY1 is left alone and
            // the restored curve points are not shifted.
            try {
                Coordinate coordinate = JsonUtil.getBean(Coordinate.class, str);
                // x11,y11 and x21,y21 keep the unshifted top corners, the baseline
                // calculationPoint measures from.
                x11 = x1 = coordinate.getX0().intValue() * scale;
                y11 = y1 = coordinate.getY0().intValue() * scale + ((getHeight() - scale * 480) / 2);
                x21 = x2 = coordinate.getX1().intValue() * scale;
                y21 = y2 = coordinate.getY1().intValue() * scale + ((getHeight() - scale * 480) / 2);
                x3 = coordinate.getX2().intValue() * scale;
                y3 = coordinate.getY2().intValue() * scale + ((getHeight() - scale * 480) / 2);
                x4 = coordinate.getX3().intValue() * scale;
                y4 = coordinate.getY3().intValue() * scale + ((getHeight() - scale * 480) / 2);
                // An optional fifth point lowers the frame's top: each top corner moves down its
                // side edge by the fraction disKD / edge length, as in the five-point setRect.
                if (coordinate.getX4() != null) {
                    x5 = coordinate.getX4().intValue() * scale;
                    y5 = coordinate.getY4().intValue() * scale + ((getHeight() - scale * 480) / 2);
                    float lineDis1 = (float) PointUtil.lineDis(x4, y4, x1, y1);
                    float lineDis2 = (float) PointUtil.lineDis(x2, y2, x3, y3);
                    PointF a = new PointF(x1, y1);
                    PointF b = new PointF(x2, y2);
                    double disKD = PointUtil.alSegmentDis(x5, y5, a, b);
                    // For example, with disKD 50 and lineDis1 200, x1,y1 moves a quarter of the
                    // way toward x4,y4.
                    x1 = (float) (x1 + (disKD * (x4 - x1)) / lineDis1);
                    y1 = (float) (y1 + (disKD * (y4 - y1)) / lineDis1);
                    x2 = (float) (x2 + (disKD * (x3 - x2)) / lineDis2);
                    y2 = (float) (y2 + (disKD * (y3 - y2)) / lineDis2);
                }
                // Guide lines must match the corners just set, or later drags would slide the
                // control points along stale lines.
                control1StartX = x1 + (x2 - x1) / 3;
                control1StartY = y1 + (y2 - y1) / 3;
                control1EndX = x4 + (x3 - x4) / 3;
                control1EndY = y4 + (y3 - y4) / 3;

                control2StartX = x1 + (x2 - x1) * 2 / 3;
                control2StartY = y1 + (y2 - y1) * 2 / 3;
                control2EndX = x4 + (x3 - x4) * 2 / 3;
                control2EndY = y4 + (y3 - y4) * 2 / 3;

                // Width and height are measured on the raw source values, so they are reported to
                // the listener unscaled.
                width = PointUtil.lineDis(coordinate.getX0().intValue(), coordinate.getY0().intValue(), coordinate.getX1().intValue(), coordinate.getY1().intValue());
                height = PointUtil.lineDis(coordinate.getX0().intValue(), coordinate.getY0().intValue(), coordinate.getX3().intValue(), coordinate.getY3().intValue());
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Makes the next onDraw send the restored geometry to the listener.
            isSettingLine = true;
            invalidate();
        } else {
            try {
                // Without a saved curve the JSON corners go through setRect, which places a fresh
                // curve via initData.
                Coordinate coordinate = JsonUtil.getBean(Coordinate.class, str);
                // the fifth point is optional
                if (coordinate.getX4() == null) {
                    setRect(coordinate.getX0().intValue(), coordinate.getY0().intValue(), coordinate.getX1().intValue(), coordinate.getY1().intValue(),
                            coordinate.getX2().intValue(), coordinate.getY2().intValue(), coordinate.getX3().intValue(), coordinate.getY3().intValue());
                } else {
                    setRect(coordinate.getX0().intValue(), coordinate.getY0().intValue(), coordinate.getX1().intValue(), coordinate.getY1().intValue(),
                            coordinate.getX2().intValue(), coordinate.getY2().intValue(), coordinate.getX3().intValue(), coordinate.getY3().intValue(),
                            coordinate.getX4().intValue(), coordinate.getY4().intValue());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2;
        centerY = h / 2;
        // For example, a 1280-pixel-wide view gives scale 2, so source x 100 becomes pixel 200.
        scale = w / 640.0f;
    }

    /**
     * The Bezier runs from start through control1 and control2 to end; notification happens here,
     * after the draw, so it follows every setRect or initPoint exactly once.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Path path = new Path();
        path.moveTo(start.x, start.y);
        path.cubicTo(control1.x, control1.y, control2.x, control2.y, end.x, end.y);
        canvas.drawPath(path, mPaint);
        // Cleared before calling out so the listener fires only once per programmatic update, even
        // if it triggers another draw.
        if (isSettingLine) {
            isSettingLine = false;
            if (mListerner != null) {
                mListerner.onBresizCollect(mPointFArrayList, pointY);
                mListerner.basicPoint(calculationPoint());
            }
        }
    }

    /**
     * Frame corners in view pixels: 1 top-left, 2 top-right, 3 bottom-right, 4 bottom-left,
     * possibly with the top edge lowered by a fifth point; the control…Start and control…End
     * values are the guide-line ends the control points slide along.
     */
    float x1, y1, x2, y2, x3, y3, x4, y4, x5, y5, x11, y11, x21, y21,
            control1StartX, control1StartY, control1EndX, control1EndY,
            control2StartX, control2StartY, control2EndX, control2EndY;

    /**
     * Frame width (corner 1 to 2) and height (corner 1 to 4) in source units, passed out as the
     * last row of calculationPoint.
     */
    double width, height;

    /**
     * Five-point variant: the fifth point sets how far the top corners are pushed down their side
     * edges before the curve is placed.
     */
    public void setRect(float x1, float y1, float x2, float y2,
                        float x3, float y3, float x4, float y4,
                        float x5, float y5) {

        // Computed from the unscaled arguments, before the fields are overwritten.
        width = PointUtil.lineDis(x1, y1, x2, y2);
        height = PointUtil.lineDis(x1, y1, x4, y4);
        // Records the previous top-left y before it is replaced, so initData can shift the
        // existing curve by the change instead of resetting it.
        mLastY1 = this.y1;
        Log.i(TAG, "setRect: mLastY1:" + mLastY1 + ",y1:" + y1);
        this.x1 = (x1) * scale;
        this.y1 = (y1) * scale + ((getHeight() - scale * 480) / 2);
        // Each y is scaled and then offset by (height - 480 * scale) / 2; for example, a
        // 1200-pixel-high view with scale 2 adds (1200 - 960) / 2 = 120.
        x11 = (x1) * scale;
        y11 = (y1) * scale + ((getHeight() - scale * 480) / 2);
        this.x2 = (x2) * scale;
        this.y2 = (y2) * scale + ((getHeight() - scale * 480) / 2);
        x21 = (x2) * scale;
        y21 = (y2) * scale + ((getHeight() - scale * 480) / 2);
        this.x3 = (x3) * scale;
        this.y3 = (y3) * scale + ((getHeight() - scale * 480) / 2);
        this.x4 = (x4) * scale;
        this.y4 = (y4) * scale + ((getHeight() - scale * 480) / 2);

        // The fifth point is only used to compute disKD below and is not part of the frame
        // afterwards.
        this.x5 = (x5) * scale;
        this.y5 = (y5) * scale + ((getHeight() - scale * 480) / 2);
        float lineDis1 = (float) PointUtil.lineDis(this.x4, this.y4, this.x1, this.y1);
        float lineDis2 = (float) PointUtil.lineDis(this.x2, this.y2, this.x3, this.y3);
        PointF a = new PointF(this.x1, this.y1);
        PointF b = new PointF(this.x2, this.y2);
        // The distance uses the top edge before the shift, so both corners move by the same disKD
        // along their own side edges.
        double disKD = PointUtil.alSegmentDis(this.x5, this.y5, a, b);
        this.x1 = (float) (this.x1 + (disKD * (this.x4 - this.x1)) / lineDis1);
        this.y1 = (float) (this.y1 + (disKD * (this.y4 - this.y1)) / lineDis1);
        this.x2 = (float) (this.x2 + (disKD * (this.x3 - this.x2)) / lineDis2);
        this.y2 = (float) (this.y2 + (disKD * (this.y3 - this.y2)) / lineDis2);
        initData();
    }

    /**
     * Four-point variant: the frame is used as given, so the shifted and the baseline top corners
     * are identical.
     */
    public void setRect(float x1, float y1, float x2, float y2,
                        float x3, float y3, float x4, float y4) {
        width = PointUtil.lineDis(x1, y1, x2, y2);
        height = PointUtil.lineDis(x1, y1, x4, y4);
        this.mLastY1 = this.y1;
        this.x1 = (x1) * scale;
        this.y1 = (y1) * scale + ((getHeight() - scale * 480) / 2);
        x11 = this.x1;
        y11 = this.y1;
        this.x2 = (x2) * scale;
        this.y2 = (y2) * scale + ((getHeight() - scale * 480) / 2);
        x21 = this.x2;
        y21 = this.y2;
        this.x3 = (x3) * scale;
        this.y3 = (y3) * scale + ((getHeight() - scale * 480) / 2);
        this.x4 = (x4) * scale;
        this.y4 = (y4) * scale + ((getHeight() - scale * 480) / 2);
        initData();
    }

    /**
     * Rebuilds the guide lines and then either places a fresh curve or moves the existing one by
     * the top-left corner's vertical change.
     */
    private void initData() {
        // Control 1's guide runs from one third along the top edge to one third along the bottom
        // edge; control 2's uses two thirds.
        control1StartX = x1 + (x2 - x1) / 3;
        control1StartY = y1 + (y2 - y1) / 3;
        control1EndX = x4 + (x3 - x4) / 3;
        control1EndY = y4 + (y3 - y4) / 3;

        control2StartX = x1 + (x2 - x1) * 2 / 3;
        control2StartY = y1 + (y2 - y1) * 2 / 3;
        control2EndX = x4 + (x3 - x4) * 2 / 3;
        control2EndY = y4 + (y3 - y4) * 2 / 3;
        // mLastY1 under 1 pixel in size is taken as no previous frame, so the curve starts fresh;
        // a frame genuinely near y = 0 is also treated this way.
        if (Math.abs(mLastY1) < 1) {
            start.x = x1 + (x4 - x1) / 3;
            start.y = y1 + (y4 - y1) / 3;
            end.x = x2 + (x3 - x2) / 3;
            end.y = y2 + (y3 - y2) / 3;

            control1.x = control1StartX;
            control1.y = control1StartY;

            control2.x = control2StartX;
            control2.y = control2StartY;
        } else {
            // For example, a top-left y going from 120 to 150 moves every curve point down 30
            // pixels before clamping.
            float dis = y1 - mLastY1;
            start.y += dis;
            // Endpoints are clamped to their edge's y range, and x is then put back on the edge
            // line by linear interpolation.
            if (start.y > y4) {
                start.y = y4;
            } else if (start.y < y1) {
                start.y = y1;
            }
            // Equal y1 and y4 make this float division give infinity or NaN instead of throwing.
            start.x = (x4 - x1) * (start.y - y1) / (y4 - y1) + x1;

            end.y += dis;
            if (end.y > y3) {
                end.y = y3;
            } else if (end.y < y2) {
                end.y = y2;
            }
            end.x = (x3 - x2) * (end.y - y2) / (y3 - y2) + x2;

            // Control points are not clamped, so after a large shift they can lie past the guide
            // lines' ends.
            control1.y += dis;
            control1.x = (control1EndX - control1StartX) * (control1.y - control1StartY) / (control1EndY - control1StartY) + control1StartX;

            control2.y += dis;
            control2.x = (control2EndX - control2StartX) * (control2.y - control2StartY) / (control2EndY - control2StartY) + control2StartX;
        }
        // Both callers of setRect end here, so every programmatic frame change schedules one
        // listener notification in onDraw.
        isSettingLine = true;
        invalidate();
    }

    /**
     * Set by initData and initPoint, consumed and cleared by onDraw.
     */
    boolean isSettingLine = false;

    /**
     * Top-left y before the latest setRect; 0 on the first call, which selects the fresh placement
     * in initData.
     */
    float mLastY1;

    /**
     * Returning true keeps move and up events coming after a handled ACTION_DOWN.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With editing off, touches go to the default View handling and the curve cannot be
        // dragged.
        if (!mIsClick) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            // disKD and disKD2 are the touch's distances from the left and right edges; disKD3 and
            // disKD4 from the two guide lines.
            case MotionEvent.ACTION_DOWN: {
                double disKD = PointUtil.alSegmentDis(event.getX(), event.getY(), new PointF(x1, y1), new PointF(x4, y4));
                double disKD2 = PointUtil.alSegmentDis(event.getX(), event.getY(), new PointF(x2, y2), new PointF(x3, y3));
                // isModify is cleared only when the touch is 60 or more from both side edges and
                // outside the frame polygon.
                if (!(disKD < 60 || disKD2 < 60) && !calculation(new PointF(event.getX(), event.getY()))) {
                    isModify = false;
                }
                double disKD3 = PointUtil.alSegmentDis(event.getX(), event.getY(), new PointF(control1StartX, control1StartY), new PointF(control1EndX, control1EndY));
                double disKD4 = PointUtil.alSegmentDis(event.getX(), event.getY(), new PointF(control2StartX, control2StartY), new PointF(control2EndX, control2EndY));
                // Endpoints win when the touch is within 30 of their edge, left edge first;
                // otherwise the control whose guide is nearer is picked, POINT1 on a tie.
                if (disKD < 30) {
                    mState = State.START;
                } else if (disKD2 < 30) {
                    mState = State.END;
                } else {
                    if (disKD3 > disKD4) {
                        mState = State.POINT2;
                    } else {
                        mState = State.POINT1;
                    }
                }
                // Applied at once so the chosen handle jumps to the touch's height on touch-down,
                // not only on the first move.
                changePoint(mState, event.getX(), event.getY());
                break;
            }
            case MotionEvent.ACTION_UP:
                if (!isModify) {
                    //这项代表第一次画线结束，可以进行绘制了
                    isModify = true;
                }
                mLastControl1 = control1;
                mLastControl2 = control2;
                // Each finished drag sends the list, the y array and a fresh calculationPoint
                // result, which also saves the curve.
                if (mListerner != null) {
                    mListerner.onBresizCollect(mPointFArrayList, pointY);
                    mListerner.basicPoint(calculationPoint());
                }
                break;
            // The handle chosen at ACTION_DOWN keeps moving even if the finger wanders closer to
            // another one.
            case MotionEvent.ACTION_MOVE:
                changePoint(mState, event.getX(), event.getY());
                break;
        }
        return true;
    }


    private double calculationDistance(PointF pointF, PointF pointF2) {
        return Math.sqrt(Math.abs(pointF.x - pointF2.x));
    }

    /**
     * Only the touch's y is used; x is always derived so each handle stays on its edge or guide
     * line.
     */
    private void changePoint(State state, float x, float y) {
        switch (state) {
            case START:
                if (y < y1) {
                    start.y = y1;
                    start.x = x1;
                } else if (y > y4) {
                    start.y = y4;
                    start.x = x4;
                } else {
                    start.y = y;
                    // For example, a left edge from (0,0) to (60,300) with y = 150 gives x = 60 *
                    // 150 / 300 = 30.
                    start.x = (x4 - x1) * (start.y - y1) / (y4 - y1) + x1;
                }
                break;
            case END:
                if (y < y2) {
                    end.y = y2;
                    end.x = x2;
                } else if (y > y3) {
                    end.y = y3;
                    end.x = x3;
                } else {
                    end.y = y;
                    end.x = (x3 - x2) * (end.y - y2) / (y3 - y2) + x2;
                }
                break;
            // Control y is taken unclamped, so a control point can be dragged past the ends of its
            // guide line.
            case POINT1:
                control1.y = y;
                control1.x = (control1EndX - control1StartX) * (control1.y - control1StartY) / (control1EndY - control1StartY) + control1StartX;
                break;
            case POINT2:
                control2.y = y;
                control2.x = (control2EndX - control2StartX) * (control2.y - control2StartY) / (control2EndY - control2StartY) + control2StartX;
                break;
        }
        invalidate();
    }

    /**
     * basicPoint receives the 5x2 array built by calculationPoint.
     */
    public interface onBrzieListerner {
        void onBresizCollect(ArrayList<PointF> list, float linePointY[]);

        void basicPoint(float[][] data);
    }

    private boolean isModify = false;

    private PointF mLastControl1, mLastControl2;

    /**
     * Rows 0 to 3 hold start, control1, control2 and end as a pair of distances (from the left
     * edge a–c, from the baseline top edge a–b), divided by scale into source units; row 4 holds
     * width and height. Start's first value is fixed at 0.
     */
    private float[][] calculationPoint() {
        float[][] data = new float[5][2];
        PointF a = new PointF(x11, y11);
        PointF b = new PointF(x21, y21);
        PointF c = new PointF(x4, y4);
        // The baseline a–b uses the unshifted top corners, so a lowered top edge shows up as
        // non-zero distances in column 1.
        data[0][0] = 0;
        data[0][1] = (float) (PointUtil.alSegmentDis(start.x, start.y, a, b) / scale);
        // c is the bottom-left corner, so a–c is the frame's left edge.
        data[1][0] = (float) (PointUtil.alSegmentDis(control1.x, control1.y, a, c) / scale);

        double lineDis1 = PointUtil.lineDis(control1.x, control1.y, x4, y4);
        double lineDis2 = PointUtil.lineDis(x11, y11, x4, y4);
        double lineDis3 = PointUtil.lineDis(control1.x, control1.y, x11, y11);
        // Squared distance to the bottom-left corner exceeding the sum of the other two squared
        // sides is the obtuse-angle test at the top-left corner, meaning the control lies on the
        // far side of the top edge; its distance is then reported negative.
        if (lineDis1 * lineDis1 > lineDis2 * lineDis2 + lineDis3 * lineDis3) {
            data[1][1] = (float) -(PointUtil.alSegmentDis(control1.x, control1.y, a, b) / scale);
        } else {
            data[1][1] = (float) (PointUtil.alSegmentDis(control1.x, control1.y, a, b) / scale);
        }
        data[2][0] = (float) (PointUtil.alSegmentDis(control2.x, control2.y, a, c) / scale);

        lineDis1 = PointUtil.lineDis(control2.x, control2.y, x4, y4);
        lineDis2 = PointUtil.lineDis(x11, y11, x4, y4);
        lineDis3 = PointUtil.lineDis(control2.x, control2.y, x11, y11);
        if (lineDis1 * lineDis1 > lineDis2 * lineDis2 + lineDis3 * lineDis3) {
            data[2][1] = -(float) (PointUtil.alSegmentDis(control2.x, control2.y, a, b) / scale);
        } else {
            data[2][1] = (float) (PointUtil.alSegmentDis(control2.x, control2.y, a, b) / scale);
        }
        data[3][0] = (float) (PointUtil.alSegmentDis(end.x, end.y, a, c) / scale);
        data[3][1] = (float) (PointUtil.alSegmentDis(end.x, end.y, a, b) / scale);
        // Width and height are already in source units, so no division by scale is needed.
        data[4][0] = (float) width;
        data[4][1] = (float) height;

        // Written on every call, in the order initPoint parses; the string ends with a comma.
        SharedPreferencesUtil.savaString(getContext(), sSAMPLINEVIEW, start.x + "," + start.y + ","
                + control1.x + "," + control1.y + ","
                + control2.x + "," + control2.y + "," + end.x + "," + end.y + ",");
        return data;
    }

    /**
     * Hit test of the touch against the frame polygon, used by ACTION_DOWN to decide isModify.
     */
    private boolean calculation(PointF clickPosition) {
        List<PointF> pointFS = new ArrayList<PointF>();
        // Corners are truncated to whole pixels and added in perimeter order 1, 2, 3, 4, despite
        // the variable names, so the polygon does not cross itself.
        PointF pointF0 = new PointF((int) x1, (int) y1);
        PointF pointF1 = new PointF((int) x2, (int) y2);
        PointF pointF3 = new PointF((int) x3, (int) y3);
        PointF pointF2 = new PointF((int) x4, (int) y4);
        pointFS.add(pointF0);
        pointFS.add(pointF1);
        pointFS.add(pointF3);
        pointFS.add(pointF2);
        return PointUtil.isPtInPoly(clickPosition, pointFS);
    }
}
