// Stand-in for TwinklingRefreshLayout's RefreshListenerAdapter (com.lcodecore.tkrefreshlayout), which
// is not served here: the callbacks that TwinklingRefreshLayout below fires.
package com.lcodecore.tkrefreshlayout;

public abstract class RefreshListenerAdapter {

    /** While the content is pulled down; fraction 1 = far enough to refresh on release. */
    public void onPullingDown(TwinklingRefreshLayout refreshLayout, float fraction) {
    }

    /** Pulled down past the threshold and released; call finishRefreshing() when done. */
    public void onRefresh(TwinklingRefreshLayout refreshLayout) {
    }

    /** Pulled up at the end of the content and released; call finishLoadmore() when done. */
    public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
    }
}
