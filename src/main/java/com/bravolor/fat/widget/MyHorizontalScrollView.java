/*
 * Rebuilds a row of item views each time setAdapter is called. The first call settles the
 * container: the first child if it is a LinearLayout, otherwise a new horizontal LinearLayout
 * added here. Later calls reuse that container.
 */
package com.bravolor.fat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Horizontal row of the adapter's views, scrolling sideways. The row is the LinearLayout child
 * given in the layout, or one made here.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

    private LinearLayout mContainer;

    public MyHorizontalScrollView(Context context) {
        super(context);
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(BaseAdapter adapter) {
        if (mContainer == null) {
            if (getChildCount() > 0 && getChildAt(0) instanceof LinearLayout) {
                mContainer = (LinearLayout) getChildAt(0);
            } else {
                mContainer = new LinearLayout(getContext());
                mContainer.setOrientation(LinearLayout.HORIZONTAL);
                addView(mContainer);
            }
        }
        mContainer.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            // convertView is always null, so every call builds new item views and nothing is
            // recycled.
            mContainer.addView(adapter.getView(i, null, mContainer));
        }
    }
}
