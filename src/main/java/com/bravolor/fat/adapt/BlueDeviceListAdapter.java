/*
 * Backs a list or spinner of BLE devices, one row per entry in data, and marks with a check icon
 * the row whose address matches curSelDevice. setData stores a shallow copy of the given list,
 * while addList and removeDevice change the held list directly. Only setData, the list form of
 * addList and setCurSelDevice notify observers, so callers of the single-item addList or
 * removeDevice must refresh the view themselves. getView reuses rows through a ViewHolder kept in
 * each row's tag.
 */
package com.bravolor.fat.adapt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.bravolor.fat.R;
import com.bravolor.fat.entity.BLEDevice;

import java.util.ArrayList;
import java.util.List;

public class BlueDeviceListAdapter extends BaseAdapter implements SpinnerAdapter {
    private List<BLEDevice> data;
    private Context mContext;
    /**
     * Device whose row shows the check icon; null means no row is marked.
     */
    private BLEDevice curSelDevice = null;
    private boolean isSwitchSure = false;

    public BlueDeviceListAdapter(Context context) {
        mContext = context;
        data = new ArrayList<>();
    }

    public BLEDevice getCurSelDevice() {
        return curSelDevice;
    }

    /**
     * Refreshes every visible row so the check icon moves to the new device.
     */
    public void setCurSelDevice(BLEDevice curSelDevice) {
        this.curSelDevice = curSelDevice;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // A position outside 0 to getCount()-1 throws IndexOutOfBoundsException.
        return data.get(position);
    }

    public void removeDevice(BLEDevice record) {
        data.remove(record);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows its slot, not its device, when the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A row is inflated only when no recycled view is given; a recycled view already carries
        // its holder in the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = viewHolder.initView(parent);
            convertView.setTag(viewHolder);

        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        if (data == null) {
            return convertView;
        }
        BLEDevice record = data.get(position);

        // Addresses are compared ignoring case, so aa:bb and AA:BB match. A selected device with a
        // null address marks no row.
        if (curSelDevice != null && curSelDevice.getAddress() != null && curSelDevice.getAddress().equalsIgnoreCase(record.getAddress())) {
            viewHolder.sureIv.setVisibility(View.VISIBLE);
        }else {
            viewHolder.sureIv.setVisibility(View.GONE);
        }


        // A null name hides the name view; the address is always shown as the description.
        if (record.getName() != null) {
            viewHolder.nameTv.setText(record.getName());
            viewHolder.nameTv.setVisibility(View.VISIBLE);
        }else {
            viewHolder.nameTv.setVisibility(View.GONE);
        }
        viewHolder.headIv.setImageResource(record.getIcon());
        viewHolder.descTv.setText(record.getAddress());
        return convertView;
    }

    public void setData(ArrayList<BLEDevice> data) {
        // Stores a copy, so later changes to the caller's list do not reach the adapter.
        this.data = (List<BLEDevice>) data.clone();
        notifyDataSetChanged();
    }

    public void addList(ArrayList<BLEDevice> data) {
        this.data.addAll(data);
        notifyDataSetChanged();
    }
    /**
     * Does not notify observers; the view updates only after a later notifyDataSetChanged.
     */
    public void addList(BLEDevice data) {
        this.data.add(data);
    }


    /**
     * Returns the held list itself, so edits made through it change what the adapter shows.
     */
    public List<BLEDevice> getList(){
        return data;
    }

    private class ViewHolder {
        public TextView nameTv;
        public TextView descTv;
        public ImageView headIv;
        public ImageView sureIv;

        public View initView(ViewGroup parent) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.switch_blue_device_item, parent, false);
            this.nameTv = view.findViewById(R.id.device_name);
            this.descTv = view.findViewById(R.id.device_desc);
            this.headIv = view.findViewById(R.id.device_icon);
            this.sureIv = view.findViewById(R.id.sure_icon);
            return view;
        }
    }
}
