// Stand-in for TwinklingRefreshLayout (com.lcodecore.tkrefreshlayout), which is not served here: a
// container of one scrolling view; pulled down at its top it refreshes, pulled up at its end it loads
// more, showing the header view while pulled or refreshing, until finishRefreshing()/finishLoadmore().
package com.lcodecore.tkrefreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

public class TwinklingRefreshLayout extends RelativeLayout {

    private View mHeader;
    private RefreshListenerAdapter mListener;
    private boolean mFloatRefresh, mEnableRefresh = true, mEnableLoadmore = true;
    private boolean mEnableOverScroll = true, mOverScrollTopShow = true, mOverScrollBottomShow = true,
            mOverScrollRefreshShow = true;
    private final int mTouchSlop;
    /** How far (px) the content must be pulled to refresh or load more. */
    private final int mThreshold;
    private float mDownY;
    private float mOffset;
    private boolean mRefreshing, mLoadingMore;

    public TwinklingRefreshLayout(Context context) {
        this(context, null);
    }

    public TwinklingRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwinklingRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mThreshold = (int) (60 * context.getResources().getDisplayMetrics().density);
    }

    public void setHeaderView(View header) {
        if (mHeader != null) removeView(mHeader);
        mHeader = header;
        header.setVisibility(GONE);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, mThreshold));
    }

    public void setFloatRefresh(boolean floatRefresh) {
        mFloatRefresh = floatRefresh;
    }

    public void setEnableRefresh(boolean enable) {
        mEnableRefresh = enable;
    }

    public void setEnableLoadmore(boolean enable) {
        mEnableLoadmore = enable;
    }

    /** The bounce of a fling past the ends; this stand-in keeps the flags but does not bounce. */
    public void setEnableOverScroll(boolean enable) {
        mEnableOverScroll = enable;
    }

    /**
     * Like the two flags below it, this flag is only stored and never read, so it changes nothing
     * here; in the library these flags decide what shows while the content over-scrolls.
     */
    public void setOverScrollTopShow(boolean show) {
        mOverScrollTopShow = show;
    }

    public void setOverScrollBottomShow(boolean show) {
        mOverScrollBottomShow = show;
    }

    public void setOverScrollRefreshShow(boolean show) {
        mOverScrollRefreshShow = show;
    }

    public void setOnRefreshListener(RefreshListenerAdapter listener) {
        mListener = listener;
    }

    public void finishRefreshing() {
        mRefreshing = false;
        if (mOffset > 0) setOffset(0);
    }

    public void finishLoadmore() {
        mLoadingMore = false;
        if (mOffset < 0) setOffset(0);
    }

    private View getContent() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != mHeader) return getChildAt(i);
        }
        return null;
    }

    /** Down-pull (dy > 0) possible at the top, up-pull at the end of the content. */
    private boolean canPull(float dy) {
        if (mRefreshing || mLoadingMore) return false;
        View content = getContent();
        if (dy > mTouchSlop) return mEnableRefresh && (content == null || !content.canScrollVertically(-1));
        if (dy < -mTouchSlop) return mEnableLoadmore && (content == null || !content.canScrollVertically(1));
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
            return false;
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && canPull(ev.getY() - mDownY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mDownY;
                if (mOffset != 0 || canPull(dy)) {
                    if (dy > 0 && !mEnableRefresh || dy < 0 && !mEnableLoadmore) dy = 0;
                    setOffset(dy / 2);
                    if (dy > 0 && mListener != null)
                        mListener.onPullingDown(this, mOffset / mThreshold);
                }
                return true;
            // On release the offset is set at once to the threshold, minus the threshold or zero,
            // and the content jumps there; the library animates the content to that place instead.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mOffset >= mThreshold) {
                    mRefreshing = true;
                    setOffset(mThreshold);
                    if (mListener != null) mListener.onRefresh(this);
                } else if (mOffset <= -mThreshold) {
                    // Loading more shows no bottom view here: the content only moves up by the
                    // threshold, while the library shows its footer below it.
                    mLoadingMore = true;
                    setOffset(-mThreshold);
                    if (mListener != null) mListener.onLoadMore(this);
                } else {
                    setOffset(0);
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void setOffset(float offset) {
        mOffset = offset;
        if (mHeader != null) {
            mHeader.setVisibility(offset > 0 ? VISIBLE : GONE);
            mHeader.setTranslationY(Math.min(offset, mThreshold) - mThreshold);
        }
        View content = getContent();
        if (content != null) content.setTranslationY(mFloatRefresh && offset > 0 ? 0 : offset);
    }
}
