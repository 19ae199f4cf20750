/*
 * Slides the last child vertically between two tops with ViewDragHelper: open puts its bottom on
 * the layout's bottom, closed leaves PEEK_DP of it showing. While the panel moves, the scroll
 * listener gets the open rate. On release the helper settles it at the chosen end, computeScroll
 * drives that animation, and the state listener hears only real changes. onLayout re-places the
 * panel from mOpen, so the state survives relayouts.
 */
package com.bravolor.fat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.customview.widget.ViewDragHelper;

/**
 * FrameLayout whose last child is a panel at the bottom that can be pulled up (open: all of it
 * shown) or pushed down (closed: only its top PEEK_DP shown). Starts open.
 */
public class PullUpDragLayout extends FrameLayout {

    public interface OnScrollChageListener {
        // 1 open .. 0 closed
        void onScrollChange(float rate);
    }

    public interface OnStateListener {
        void open();

        void close();
    }

    private static final int PEEK_DP = 56;

    private final ViewDragHelper mDragHelper;
    private View mPanel;
    private boolean mOpen = true;
    private OnScrollChageListener mScrollChageListener;
    private OnStateListener mStateListener;

    public PullUpDragLayout(Context context) {
        this(context, null);
    }

    public PullUpDragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDragHelper = ViewDragHelper.create(this, 1.0f, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(@NonNull View child, int pointerId) {
                return child == mPanel;
            }

            @Override
            public int clampViewPositionVertical(@NonNull View child, int top, int dy) {
                // Keeps the panel between the open top, which is the smaller value, and the closed
                // top.
                return Math.max(openTop(), Math.min(top, closedTop()));
            }

            @Override
            public int getViewVerticalDragRange(@NonNull View child) {
                return closedTop() - openTop();
            }

            @Override
            public void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy) {
                if (mScrollChageListener != null) {
                    mScrollChageListener.onScrollChange(rate(top));
                }
            }

            @Override
            public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
                // An upward fling opens and a downward one closes. With no fling the nearer end
                // wins: an open top of 400 and a closed top of 888 give rate 0.59 at top 600, so
                // it opens.
                boolean open = yvel < 0 || (yvel == 0 && rate(releasedChild.getTop()) > 0.5f);
                mDragHelper.settleCapturedViewAt(releasedChild.getLeft(), open ? openTop() : closedTop());
                // Starts the computeScroll loop that moves the panel to its end.
                invalidate();
                // The state listener fires on release, before the settle animation ends.
                setOpen(open);
            }
        });
    }

    public void setScrollChageListener(OnScrollChageListener listener) {
        mScrollChageListener = listener;
    }

    public void setOnStateListener(OnStateListener listener) {
        mStateListener = listener;
    }

    private void setOpen(boolean open) {
        if (open == mOpen) {
            return;
        }
        mOpen = open;
        if (mStateListener != null) {
            if (open) {
                mStateListener.open();
            } else {
                mStateListener.close();
            }
        }
    }

    private int openTop() {
        return getHeight() - mPanel.getHeight();
    }

    private int closedTop() {
        int peek = (int) (PEEK_DP * getResources().getDisplayMetrics().density);
        // A panel shorter than the peek never closes below its open top, so the range becomes 0.
        return Math.max(openTop(), getHeight() - peek);
    }

    private float rate(int top) {
        int range = closedTop() - openTop();
        // A zero range counts as fully open instead of dividing by zero.
        return range == 0 ? 1 : (closedTop() - top) / (float) range;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Taken once after inflation; with no children getChildAt returns null, and the null
        // guards below leave the layout doing nothing.
        mPanel = getChildAt(getChildCount() - 1);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mPanel != null) {
            int panelTop = mOpen ? openTop() : closedTop();
            // FrameLayout places the panel by its gravity; this moves it to the top for the
            // current state, so a relayout doesn't undo a drag.
            mPanel.offsetTopAndBottom(panelTop - mPanel.getTop());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mPanel != null && mDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mPanel == null) {
            return false;
        }
        mDragHelper.processTouchEvent(event);
        // Consumes the stream only while dragging or when the touch lands on the panel; any other
        // touch is left to the parent.
        return mDragHelper.getCapturedView() != null || mDragHelper.isViewUnder(mPanel, (int) event.getX(), (int) event.getY());
    }

    @Override
    public void computeScroll() {
        if (mDragHelper.continueSettling(true)) {
            // Keeps asking for frames until the settle finishes.
            postInvalidateOnAnimation();
        }
    }
}
