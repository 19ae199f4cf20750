/*
 * Binds each FatRecord of a list to a recycled row holding its card, an upload button and a delete
 * button. The list given to setData is used directly, so removeFatReCord and the caller's own
 * edits change what is shown once notifyDataSetChanged runs. Clicks stay with the owner: the same
 * two listeners are set on every row, and the owner looks the record up through getList with the
 * position read from the button.
 */
package com.bravolor.fat.adapt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bravolor.fat.R;
import com.bravolor.fat.utils.MetricInchUnitUtil;
import com.bravolor.fat.widget.CurveViewViewGroup;
import com.bravolor.sdk.entity.FatRecord;

import java.util.ArrayList;

/**
 * Rows of the history list: the record's card, an upload button on records kept only locally and
 * a delete button. Both buttons carry their row position as an Integer tag.
 */
public class HistoryListAdapter extends BaseAdapter {
    private ArrayList<FatRecord> data = new ArrayList<>();
    private Context mContext;
    private View.OnClickListener deleteOnClickListener;
    private View.OnClickListener uploadOnClickListener;

    public HistoryListAdapter(Context context) {
        mContext = context;
    }

    public void setDeleteOnClickListener(View.OnClickListener listener) {
        deleteOnClickListener = listener;
    }

    public void setUploadOnClickListener(View.OnClickListener listener) {
        uploadOnClickListener = listener;
    }

    /**
     * Keeps the caller's list itself, not a copy.
     */
    public void setData(ArrayList<FatRecord> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public ArrayList<FatRecord> getList() {
        return data;
    }

    /**
     * Does not refresh; the caller calls notifyDataSetChanged().
     */
    public void removeFatReCord(FatRecord record) {
        // Removes the first element equal to record, as List.remove(Object) does; later rows shift
        // down by one, so tags on rows drawn earlier are stale until the list is redrawn.
        data.remove(record);
    }

    @Override
    public int getCount() {
        return data.size();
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
        // A row is inflated only when none is recycled; every field below is set again on each
        // call because a recycled row still holds the previous record's state.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.adapt_history_list, parent, false);
        }
        FatRecord record = data.get(position);
        CurveViewViewGroup curveView = convertView.findViewById(R.id.curve_view);
        View uploadView = convertView.findViewById(R.id.tv_upload);
        View deleteView = convertView.findViewById(R.id.tv_delete);

        // the value carries its 2-character unit ("12.5mm"), shown in the chosen unit
        String value = record.getRecordValue();
        String unit = MetricInchUnitUtil.getUnitStr(Float.parseFloat(value.substring(0, value.length() - 2)));
        // A null record type counts as fat.
        boolean muscle = record.getRecordType() != null && record.getRecordType() == FatRecord.TYPE.MUSCLE.value();
        curveView.setPosition(record.getBodyPosition(), unit, record.getRecordDate(),
                record.isLocalCache() ? record.getRecordImage() : record.getHttpRecordImage(),
                mContext.getString(muscle ? R.string.muscle : R.string.fat));

        // INVISIBLE rather than GONE keeps the row layout the same whether or not the upload
        // button shows.
        uploadView.setVisibility(record.isLocalCache() ? View.VISIBLE : View.INVISIBLE);
        // Reset on each bind so a recycled button reports its current position, not the one it was
        // first drawn for.
        uploadView.setTag(position);
        uploadView.setOnClickListener(uploadOnClickListener);
        deleteView.setTag(position);
        deleteView.setOnClickListener(deleteOnClickListener);
        return convertView;
    }
}
