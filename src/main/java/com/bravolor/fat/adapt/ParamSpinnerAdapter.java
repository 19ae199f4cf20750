/*
 * Shows an int array as spinner rows. Each row is a newly built TextView holding the number as
 * text, 16sp black, 30dp high and 60dp wide, with a 5dp left padding and vertical centering.
 */
package com.bravolor.fat.adapt;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.bravolor.fat.utils.DensityUtil;

public class ParamSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
    int []data;
    Context mContext;

    public ParamSpinnerAdapter(Context context,int[] data){
        this.data = data;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return this.data.length;
    }

    @Override
    public Object getItem(int position) {
        return this.data[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new TextView is built on every call, and convertView is never reused.
        TextView tv = new TextView(mContext);

        tv.setTextSize(16);
        tv.setTextColor(0xff000000);

        // A position at or past the array length shows ==== instead of throwing.
        if (position >= data.length){
            tv.setText("====");
        }else {
            tv.setText(data[position] + "");
        }

        tv.setHeight(DensityUtil.dip2px(mContext, 30));
        tv.setWidth(DensityUtil.dip2px(mContext, 60));
        tv.setPadding(DensityUtil.dip2px(mContext, 5), 0, 0, 0);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        return tv;
    }

    /**
     * Swaps the array without notifying observers, so the spinner shows the new values only after
     * a later refresh.
     */
    public void setData(int[] data) {
        this.data = data;
    }
}
