/*
 * Turns a list of Bbs posts into rows showing the title, the creation date as yyyy/MM/dd and a
 * read count after the app_teaching_read label. Rows are recycled through a ViewHolder stored as
 * the row's tag, so each row's three TextViews are looked up only once, when it is inflated.
 * setDatas swaps the list and redraws; a null list shows no rows.
 */
package com.bravolor.fat.adapt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravolor.fat.R;
import com.bravolor.sdk.entity.Bbs;
import com.bravolor.sdk.util.DateUtil;

import java.util.List;

/**
 * Lists teaching posts: title, date and read count. Row clicks are left to the ListView.
 */
public class TeachingAdapter extends BaseAdapter {
    private List<Bbs> data;
    private Context mContext;
    private OnItemSelectListener onItemSelectListener;

    public interface OnItemSelectListener {
        void onItemSelect(int position);
    }

    public TeachingAdapter(Context context, List<Bbs> data) {
        mContext = context;
        this.data = data;
    }

    public void setDatas(List<Bbs> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        onItemSelectListener = listener;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be attached before any posts arrive.
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row gets a holder kept in its tag; a recycled row reuses that holder and only its
        // texts change.
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = viewHolder.initView(parent);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Bbs bbs = data.get(position);
        viewHolder.titleTv.setText(bbs.getTitle());
        viewHolder.timeTv.setText(DateUtil.date2Str(bbs.getCreateTime(), "yyyy/MM/dd"));
        // The label, a space and the count, e.g. the label followed by " 128" for a post read 128
        // times.
        viewHolder.readTv.setText(mContext.getString(R.string.app_teaching_read) + " " + bbs.getPageview());
        return convertView;
    }

    private class ViewHolder {
        public TextView titleTv;
        public TextView timeTv;
        public TextView readTv;

        /**
         * Inflates against the parent for its layout params without attaching; the ListView adds
         * the row itself.
         */
        public View initView(ViewGroup parent) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.adapt_teaching, parent, false);
            this.titleTv = view.findViewById(R.id.tv_title);
            this.timeTv = view.findViewById(R.id.tv_time);
            this.readTv = view.findViewById(R.id.tv_read);
            return view;
        }
    }
}
