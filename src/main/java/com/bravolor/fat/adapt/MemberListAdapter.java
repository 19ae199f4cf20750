/*
 * Backs a list or spinner of family members, showing each name and head image. When built with
 * isSwitch true, it also puts a check icon on the row of the member being measured, as reported by
 * FatConfigManager. setData keeps the caller's list itself rather than a copy. Only setData and
 * the list form of addList notify observers. Head images load through Glide, which shows a default
 * head icon while loading and on failure.
 */
package com.bravolor.fat.adapt;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bravolor.fat.R;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.sdk.entity.FamilyMember;

import java.util.ArrayList;

public class MemberListAdapter extends BaseAdapter implements SpinnerAdapter {
    private ArrayList<FamilyMember> data;
    private Context mContext;
    /**
     * When false, getView leaves the check icon as the layout defines it.
     */
    private boolean isSwitchSure = false;

    public MemberListAdapter(Context context,boolean isSwitch) {
        mContext = context;
        data = new ArrayList<>();
        isSwitchSure = isSwitch;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    public void removeMember(FamilyMember record) {
        data.remove(record);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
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
        FamilyMember family = data.get(position);


        // The check icon starts hidden and is decoded from the sure drawable on every bind; in
        // fangke mode it stays hidden on all rows.
        if (isSwitchSure) {
            viewHolder.sureIv.setVisibility(View.GONE);
            viewHolder.sureIv.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sure));
            // With no current member, outside fangke mode, only the first row is marked: position
            // 0 shows the icon and every other position stays hidden.
            if (FatConfigManager.getInstance().getCurMeasureMember() == null && !FatConfigManager.getInstance().isFangkeMode()) {
                if (position == 0) {
                    viewHolder.sureIv.setVisibility(View.VISIBLE);
                }
            }
            else if (!FatConfigManager.getInstance().isFangkeMode() && FatConfigManager.getInstance().getCurMeasureMember() != null
                    && family.getId() != null && (FatConfigManager.getInstance().getCurMeasureMemberId() != null ? FatConfigManager.getInstance().getCurMeasureMemberId() : -1) == family.getId()) {
                // Reached outside fangke mode when a current member exists and this member has a
                // non-null id equal to the current member id. A null current id is replaced by -1
                // for the comparison.
                viewHolder.sureIv.setVisibility(View.VISIBLE);
            }
        }

        viewHolder.nameTv.setText(family.getName());

        // dontAnimate drops the transition, so a recycled row swaps its image without a crossfade.
        Glide.with(mContext).load(family.getHttpHeadImage()).placeholder(R.drawable.app_person_head_icon).error(R.drawable.app_person_head_icon).dontAnimate().into(viewHolder.headIv);
        return convertView;
    }

    public void setData(ArrayList<FamilyMember> data) {
        // Keeps the caller's list, not a copy, so later changes to it appear on the next refresh.
        this.data = data;
        notifyDataSetChanged();
    }

    public void addList(ArrayList<FamilyMember> data) {
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Does not notify observers; the view updates only after a later notifyDataSetChanged.
     */
    public void addList(FamilyMember data) {
        this.data.add(data);
    }

    /**
     * Returns the held list itself, so edits made through it change what the adapter shows.
     */
    public ArrayList<FamilyMember> getList(){
        return data;
    }

    private class ViewHolder {
        public TextView nameTv;
        public ImageView headIv;
        public ImageView sureIv;

        public View initView(ViewGroup parent) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.adapt_member, parent, false);
            this.nameTv = view.findViewById(R.id.tv_name);
            this.headIv = view.findViewById(R.id.head);
            this.sureIv = view.findViewById(R.id.member_sure);
            return view;
        }
    }
}
