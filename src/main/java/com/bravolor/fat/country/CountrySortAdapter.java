package com.bravolor.fat.country;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravolor.fat.R;

import java.util.List;

/**
 * Rows of the sorted country list; the first row of each letter shows that letter above it.
 */
public class CountrySortAdapter extends BaseAdapter {

    private Context mContext;
    private List<CountrySortModel> mList;

    public CountrySortAdapter(Context context, List<CountrySortModel> list) {
        this.mContext = context;
        this.mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.country_sort_item, null);
        }
        CountrySortModel model = mList.get(position);
        TextView letter = convertView.findViewById(R.id.c_letter);
        if (position == getPositionForSection(getSectionForPosition(position))) {
            letter.setVisibility(View.VISIBLE);
            letter.setText(model.sortLetters);
        } else {
            letter.setVisibility(View.GONE);
        }
        ((TextView) convertView.findViewById(R.id.c_name)).setText(model.getCountryName());
        ((TextView) convertView.findViewById(R.id.c_code)).setText(model.getCountryNumber());
        return convertView;
    }

    /**
     * The first char of the row's index letter.
     */
    public int getSectionForPosition(int position) {
        String letters = mList.get(position).sortLetters;
        return letters == null ? '#' : letters.charAt(0);
    }

    /**
     * The first row whose index letter starts with the given char, or -1 when there is none.
     */
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            if (getSectionForPosition(i) == section) {
                return i;
            }
        }
        return -1;
    }
}
