/*
 * Shows the logged-in user's name and head picture and opens a separate activity for each of six
 * menu rows. The profile is read again in every onResume, so edits made in those activities show
 * on return.
 */
package com.bravolor.fat.fragment;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravolor.fat.R;
import com.bravolor.fat.activity.DeviceInfoActivity;
import com.bravolor.fat.activity.FeedBackActivity;
import com.bravolor.fat.activity.MemberManagerActivity;
import com.bravolor.fat.activity.PersonCenterActivity;
import com.bravolor.fat.activity.TeachingListActivity;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.fat.module.settings.ui.SettingActivity;
import com.bravolor.sdk.entity.User;
import com.bumptech.glide.Glide;

/**
 * 我的页：用户头像和昵称，个人资料、家庭成员、教学、意见反馈、设备信息、设置
 */
public class MainMyFragment extends BaseFragment implements View.OnClickListener {

    private ImageView mIvHead;
    private TextView mTvName;

    @Override
    protected int setLayoutResouceId() {
        return R.layout.fragment_main_my;
    }

    @Override
    protected void initGetData() {
        mIvHead = view_Parent.findViewById(R.id.iv_head);
        mTvName = view_Parent.findViewById(R.id.tv_name);
        // Only these six rows get the click listener, and onClick maps each of them to an
        // activity.
        int[] rows = {R.id.rl_person, R.id.rl_member, R.id.rl_teaching, R.id.rl_feedback, R.id.rl_device, R.id.rl_setting};
        for (int id : rows) {
            view_Parent.findViewById(id).setOnClickListener(this);
        }
    }

    /**
     * The user may have changed the profile meanwhile.
     */
    @Override
    public void onResume() {
        super.onResume();
        User user = FatConfigManager.getInstance().getCurLoginUser();
        // No user logged in: guest text and the default picture, and no image is loaded.
        if (user == null) {
            mTvName.setText(R.string.host_my_guest);
            mIvHead.setImageResource(R.drawable.app_person_head_icon);
            return;
        }
        // The nickname is preferred; an empty or null one falls back to the user name.
        mTvName.setText(!TextUtils.isEmpty(user.getNickName()) ? user.getNickName() : user.getUserName());
        if (user.getHeadImageUrl() != null) {
            // The default icon stands in while loading and on failure, and the picture is cut to a
            // circle.
            Glide.with(this).load(user.getHeadImageUrl()).placeholder(R.drawable.app_person_head_icon)
                    .error(R.drawable.app_person_head_icon).circleCrop().into(mIvHead);
        } else {
            mIvHead.setImageResource(R.drawable.app_person_head_icon);
        }
    }

    @Override
    public void onClick(View v) {
        Class<?> target;
        switch (v.getId()) {
            case R.id.rl_person:
                target = PersonCenterActivity.class;
                break;
            case R.id.rl_member:
                target = MemberManagerActivity.class;
                break;
            case R.id.rl_teaching:
                target = TeachingListActivity.class;
                break;
            case R.id.rl_feedback:
                target = FeedBackActivity.class;
                break;
            case R.id.rl_device:
                target = DeviceInfoActivity.class;
                break;
            // Reached for rl_setting and for any other id, which all open settings.
            default:
                target = SettingActivity.class;
                break;
        }
        startActivity(new Intent(mContext, target));
    }
}
