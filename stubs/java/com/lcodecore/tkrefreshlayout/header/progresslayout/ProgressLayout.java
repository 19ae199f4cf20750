// Stand-in for TwinklingRefreshLayout's ProgressLayout header (com.lcodecore.tkrefreshlayout), which
// is not served here: a turning arc whose colour steps through the given colour scheme.
package com.lcodecore.tkrefreshlayout.header.progresslayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

public class ProgressLayout extends View {

    private int[] mColors = {Color.GRAY};
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ProgressLayout(Context context) {
        super(context);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    public void setColorSchemeResources(int... colorResIds) {
        mColors = new int[colorResIds.length];
        for (int i = 0; i < colorResIds.length; i++) {
            mColors[i] = getResources().getColor(colorResIds[i], null);
        }
        invalidate();
    }

    /**
     * This arc turns and changes colour each second whenever the view is shown, whatever the pull;
     * the library's header draws its progress as the content is pulled.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        long t = SystemClock.uptimeMillis();
        float r = Math.min(getWidth(), getHeight()) / 4f;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        mPaint.setColor(mColors[(int) (t / 1000 % mColors.length)]);
        canvas.drawArc(cx - r, cy - r, cx + r, cy + r, t * 360 / 1000 % 360, 270, false, mPaint);
        if (isShown()) postInvalidateDelayed(30);
    }
}
