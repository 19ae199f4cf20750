/*
 * Lists the current user's family members from the cloud, sorted by the pinyin first letter of
 * each name. It opens FamilyMemberActivity to add a member or to open an existing one. initGetData
 * sets up the title bar, the add icon, the adapter and the item click handler, then calls
 * initData. initData requests the members for the logged-in user taken from FatConfigManager. When
 * FamilyMemberActivity returns RESULT_CANCELED under either request code, the list is fetched
 * again.
 */
package com.bravolor.fat.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravolor.fat.R;
import com.bravolor.fat.adapt.MemberListAdapter;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.fat.utils.HanyuPinyinUtil;
import com.bravolor.sdk.common.RequestResultInterface;
import com.bravolor.sdk.entity.FamilyMember;
import com.bravolor.sdk.entity.RespMsg;
import com.bravolor.sdk.entity.User;
import com.bravolor.sdk.manager.FatCloudManager;
import com.bravolor.sdk.util.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MemberManagerActivity extends BaseActivity implements View.OnClickListener {

    private TextView mTvTitle;
    private ImageView mIvAdd;
    MemberListAdapter memberListAdapter;
    private ListView mListView;
    /**
     * Filled in initGetData before initData runs. initData reads its user id for the request.
     */
    private User users = null;
    /**
     * The add and query codes tell the two FamilyMemberActivity launches apart, but
     * onActivityResult treats both the same way.
     */
    private static final int ADD_REQUEST_CODE = 0;
    private static final int QUERY_REQUEST_CODE = 1;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_member_list;
    }

    @Override
    protected void initGetData() {
        mTvTitle = findViewById(R.id.title);
        mTvTitle.setText(R.string.app_member_setting);
        findViewById(R.id.back_icon).setOnClickListener(this);
        // The title bar's iv_share view serves as the add button, shown with the add drawable.
        mIvAdd = findViewById(R.id.iv_share);
        mIvAdd.setOnClickListener(this);
        mIvAdd.setOnClickListener(this);
        mIvAdd.setVisibility(View.VISIBLE);
        mIvAdd.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.add));
        users = FatConfigManager.getInstance().getCurLoginUser();

        mListView = findViewById(R.id.member_list);
        memberListAdapter = new MemberListAdapter(this, false);
        mListView.setAdapter(memberListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MemberManagerActivity.this, FamilyMemberActivity.class);
                // The member id is sent as a string in the "is_member_update" extra, so id 42
                // becomes "42". The position is looked up in the adapter's current list.
                intent.putExtra("is_member_update", "" + memberListAdapter.getList().get(position).getId());
                startActivityForResult(intent, QUERY_REQUEST_CODE);
            }
        });
        // This runs after the adapter is attached, so the asynchronous result has somewhere to go.
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initData()
    {
        FatCloudManager.getInstance().findFamilyMemberByUserId(
                users.getUserId(),
                new RequestResultInterface() {
                    @Override
                    public void onSuccess(RespMsg respMsg) {
                        // Only error code 0 is parsed. Any other code, and onFailure, leave the
                        // list as it was.
                        if (respMsg.getErrorcode() == 0)
                        {
                            try {
                                /* 解析 */
                                ArrayList<FamilyMember> familyMembers = JsonUtil.getList(FamilyMember[].class, respMsg.getData());
                                // The list is made visible when at least one member comes back. It
                                // is not hidden here when the result is empty.
                                if (familyMembers.size() > 0)
                                    mListView.setVisibility(View.VISIBLE);
                                // Members are ordered by comparing the strings returned for each
                                // name, so a name giving "L" sorts before one giving "Z". If
                                // either name is null, the pair counts as equal.
                                Collections.sort(familyMembers, new Comparator<FamilyMember>() {
                                    @Override
                                    public int compare(FamilyMember o1, FamilyMember o2) {
                                        if ((o1.getName() != null) && (o2.getName() != null)) {
                                            return HanyuPinyinUtil.getPinYinFirstLetter(o1.getName()).compareTo(HanyuPinyinUtil.getPinYinFirstLetter(o2.getName()));
                                        }
                                        return 0;
                                    }
                                });
                                memberListAdapter.setData(familyMembers);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(String s) {

                    }
                }
        );
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_icon:
                finish();
                break;
            case R.id.iv_share:
                Intent intent = new Intent(this, FamilyMemberActivity.class);
                startActivityForResult(intent, ADD_REQUEST_CODE);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_CANCELED triggers a reload. A RESULT_OK from either launch leaves the list
        // unchanged.
        if ((requestCode == ADD_REQUEST_CODE || requestCode == QUERY_REQUEST_CODE) && resultCode == RESULT_CANCELED) {
            initData();
        }
    }
}
