/*
 * Shows a paged, filterable history of body-fat records for the logged-in user, merging cloud
 * results with records still held only in the local store. initGetData reads the launch extras
 * (body position, date, optional record type), wires the title bar and adapter callbacks, then
 * either prompts for login or sets up pull-to-refresh and requests page 1. refreshData is the one
 * loader: pull-down, load-more, filter changes and cloud deletes all call it, and all of them
 * share allFatList and curPage. A page-1 success replaces the list, adds unsynced local records
 * and sorts it newest first; a later page appends; a network failure rebuilds the list from the
 * local store alone. Deleting removes the record locally first, then from the cloud when a network
 * is present, and reloads page 1 if fewer than a page of records remain.
 */
package com.bravolor.fat.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.header.progresslayout.ProgressLayout;
import com.bravolor.fat.R;
import com.bravolor.fat.adapt.HistoryListAdapter;
import com.bravolor.fat.dialog.CustomDialog;
import com.bravolor.fat.dialog.DeleteDialog;
import com.bravolor.fat.dialog.DialogManager;
import com.bravolor.fat.fragment.MainCurveFragment;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.fat.utils.NetUtil;
import com.bravolor.fat.utils.ToastUtil;
import com.bravolor.sdk.common.RequestResultInterface;
import com.bravolor.sdk.entity.FatRecord;
import com.bravolor.sdk.entity.RespMsg;
import com.bravolor.sdk.entity.User;
import com.bravolor.sdk.manager.FatCloudManager;
import com.bravolor.sdk.util.JsonUtil;
import org.xutils.common.util.DensityUtil;
import org.xutils.common.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Row clicks open the detail screen, while the adapter's delete and upload buttons report their
 * row through the Integer position stored in the button's view tag.
 */
public class HistoryListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    //选择当前查询的body位置参数Key
    public static final String SELECT_BODY_KEY = "SELECT_BODY_KEY";
    //选择当前查询的date参数Key
    public static final String SELECT_DATE_KEY = "SELECT_DATE_KEY";
    //选择要查询的体脂记录类型的Key
    public static final String SELECT_RECORD_TYPE_KEY = "SELECT_RECORD_TYPE_KEY";

    /**
     * Hosts pull-down refresh and pull-up load-more; updateEmptyUI swaps it for mTvEmpty whenever
     * the adapter holds no records.
     */
    private TwinklingRefreshLayout refreshLayout;
    private ListView listView;
    private TextView mTvTitle;
    /**
     * Shows either the no-data text or the network error text, chosen in updateEmptyUI by current
     * connectivity.
     */
    private TextView mTvEmpty;

    /**
     * mIvMore is the title bar's share slot, reused here as the button that opens the record-type
     * filter.
     */
    private ImageView mIvBack, mIvMore;

    //所有体脂项对象
    private ArrayList<FatRecord> allFatList = new ArrayList<>();

    //--------------传递参数--------------
    //当前的体脂图纸位置
    private String bodyPosition = "0";
    //当前查询日期
    private String dateStr = null;

    //------ list view ------
    HistoryListAdapter listAdapter;

    /**
     * Stays null when nobody is logged in; refreshData then returns without doing anything, so no
     * records are ever loaded.
     */
    private User user;

    /**
     * 1-based page counter. Load-more increments it before the request, and the failure,
     * parse-error and no-data paths step it back so the next pull asks for the same page again.
     */
    int curPage = 1;
    /**
     * Sent with every query and also used as the threshold in the delete handler for reloading
     * page 1.
     */
    int pageSize = 15;

    /**
     * Null means no type filter; otherwise it holds FatRecord.TYPE FAT or MUSCLE's value, passed
     * to both the cloud and the local query.
     */
    Integer recordType = null;


    /**
     * Runs the whole screen setup; the first data request is made at its end, and only when a user
     * is logged in.
     */
    @Override
    protected void initGetData() {
        //得到上一个界面传递过来的参数
        bodyPosition = getIntent().getStringExtra(SELECT_BODY_KEY);
        // getStringExtra returns null for a missing extra, so a missing body position replaces the
        // "0" default with null, and a missing date stays null; both are passed unchanged to the
        // queries.
        dateStr = getIntent().getStringExtra(SELECT_DATE_KEY);
        // -1 marks "no type passed", leaving recordType null for all types; the default in the
        // second read is never used because the extra is known to exist by then.
        if (getIntent().getIntExtra(SELECT_RECORD_TYPE_KEY, -1) != -1)
            recordType = getIntent().getIntExtra(SELECT_RECORD_TYPE_KEY, FatRecord.TYPE.FAT.value());

        //当前是否有登陆用户
        user = FatConfigManager.getInstance().getCurLoginUser();
        mTvTitle = findViewById(R.id.title);
        mTvEmpty = findViewById(R.id.tv_empty_hint);
        mTvTitle.setText(R.string.history_list);
        mIvBack = findViewById(R.id.back_icon);
        mIvMore = findViewById(R.id.iv_share);
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mIvMore.setImageResource(R.drawable.more);
        mIvMore.setVisibility(View.VISIBLE);
        mIvMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQueryCondition();
            }
        });

        //下拉刷新 上拉加载
        refreshLayout = findViewById(R.id.refresh);

        //初始化list view
        listView = findViewById(R.id.lv_hstory);
        // Row clicks are handled by onItemClick further down.
        listView.setOnItemClickListener(this);
        listAdapter = new HistoryListAdapter(mContext);
        listView.setAdapter(listAdapter);
        //----------------监听删除事件------------------
        listAdapter.setDeleteOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter sets the row position as an Integer tag on the button, and getItem
                // maps it back to the record shown in that row.
                int position = (Integer) v.getTag();
                FatRecord fatRecord = (FatRecord) listAdapter.getItem(position);
                comfirmDelete(fatRecord);
            }
        });
        //----------------监听上传点击事件------------------
        listAdapter.setUploadOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                int position = (Integer) v.getTag();
                final FatRecord fatRecord = (FatRecord) listAdapter.getItem(position);
                DialogManager dialogManager = new DialogManager(mContext, null,
                        getString(R.string.app_device_list_dialog_syn_title),
                        getString(R.string.app_device_list_dialog_syn_btn_right),
                        getString(R.string.cancel));
                dialogManager.setOnDiaLogListener(new DialogManager.OnDialogListener() {
                    @Override
                    public void dialogBtnRightOrSingleListener(View view, DialogInterface dialog, int position) {
                        // Uploads just this one record. On error code 0 the record is marked as no
                        // longer cached locally and its upload button is hidden in place, without
                        // reloading the list.
                        FatCloudManager.getInstance().syncLocalFatRecordToCloud(fatRecord, new RequestResultInterface() {
                            @Override
                            public void onSuccess(RespMsg resp) {
                                if (resp.getErrorcode() == 0) {
                                    fatRecord.setLocalCache(false);

                                    // v is the clicked upload button, captured as final so it can
                                    // be hidden from inside the callback.
                                    v.setVisibility(View.INVISIBLE);
                                } else {
                                    ToastUtil.showToast(HistoryListActivity.this, R.string.app_syn_fail, Toast.LENGTH_LONG);
                                }
                            }

                            @Override
                            public void onFailure(String err) {
                                ToastUtil.showToast(HistoryListActivity.this, R.string.app_syn_fail, Toast.LENGTH_LONG);
                            }
                        });
                    }

                    @Override
                    public void dialogBtnLeftListener(View view, DialogInterface dialog, int position) {
                    }
                });
                dialogManager.setVerticalScreen(true);
                dialogManager.showDialog();
            }
        });

        // Without a user the refresh layout is not set up and nothing is requested; the dialog
        // either goes to login, closing all activities, or closes this screen.
        if (user == null) {
            //当前没有登陆用户 显示登陆提示框
            DialogManager dialogManager = new DialogManager(mContext, getString(R.string.login_tip),
                    getString(R.string.login_disable), getString(R.string.login_now), getString(R.string.later_on));
            dialogManager.setVerticalScreen(true);
            dialogManager.setOnDiaLogListener(new DialogManager.OnDialogListener() {
                @Override
                public void dialogBtnRightOrSingleListener(View view, DialogInterface dialog, int position) {
                    readyGoThenKillAllActivity(LoginActivity.class);
                }

                @Override
                public void dialogBtnLeftListener(View view, DialogInterface dialog, int position) {
                    finish();
                }
            });
            dialogManager.showDialog();
        } else {
            //有登陆用户 初始化刷新控件并加载数据
            initRefresh();

            // curPage is still 1 here, so this first request clears allFatList and merges in the
            // local cache.
            refreshData(curPage, pageSize);
        }
    }

    /**
     * Opens a full-width dialog at the top of the screen with three filters, marking the active
     * one with a check drawable. Choosing a filter sets recordType, resets paging and reloads page
     * 1, which clears the old list.
     */
    private void showQueryCondition() {
        LayoutInflater factory = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final CustomDialog showQueryDialog = new CustomDialog(mContext, R.style.Dialog);
        View layoutView = factory.inflate(R.layout.query_condition_list, null);
        TextView tvAll = layoutView.findViewById(R.id.tv_condition_all);
        TextView tvFat = layoutView.findViewById(R.id.tv_condition_fat);
        TextView tvMuscle = layoutView.findViewById(R.id.tv_condition_muscle);
        // A null recordType is handled in the first branch, so the later comparisons unbox a
        // non-null Integer.
        if (recordType == null)
            tvAll.setCompoundDrawablesWithIntrinsicBounds(null, null, getDrawable(R.drawable.sure), null);
        else if (recordType == FatRecord.TYPE.FAT.value())
            tvFat.setCompoundDrawablesWithIntrinsicBounds(null, null, getDrawable(R.drawable.sure), null);
        else if (recordType == FatRecord.TYPE.MUSCLE.value())
            tvMuscle.setCompoundDrawablesWithIntrinsicBounds(null, null, getDrawable(R.drawable.sure), null);
        tvAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordType = null;
                // Resetting curPage makes later load-more requests count from the new filter's
                // first page.
                curPage = 1;
                refreshData(1, pageSize);
                showQueryDialog.dismiss();
            }
        });
        tvFat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordType = FatRecord.TYPE.FAT.value();
                curPage = 1;
                refreshData(1, pageSize);
                showQueryDialog.dismiss();
            }
        });
        tvMuscle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordType = FatRecord.TYPE.MUSCLE.value();
                curPage = 1;
                refreshData(1, pageSize);
                showQueryDialog.dismiss();
            }
        });
//设置Dialog层弹出界面的相关属性
        showQueryDialog.addContentView(layoutView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        showQueryDialog.setCanceledOnTouchOutside(true);
        showQueryDialog.setCancelable(true);
        Window window = showQueryDialog.getWindow();
        //设置显示位置
        window.setGravity(Gravity.TOP);
//获取对话框当前的参值
        WindowManager.LayoutParams wl = window.getAttributes();
        // dip2px(0) is 0, so the dialog sits flush against the top edge.
        wl.y = DensityUtil.dip2px(0);
        // 获取屏幕尺寸
        DisplayMetrics metric = new DisplayMetrics();
        // getRealMetrics counts the full physical display, system bars included, so the dialog
        // spans the whole screen width.
        getWindowManager().getDefaultDisplay().getRealMetrics(metric);
        wl.width = metric.widthPixels;
        //set the window's postion onscreen;
        window.setAttributes(wl);
        //show window
        showQueryDialog.show();
    }

    /**
     * Called only when a user is logged in, because both listeners lead into refreshData.
     */
    private void initRefresh() {
        ProgressLayout header = new ProgressLayout(this);
        header.setColorSchemeResources(R.color.Blue, R.color.Orange, R.color.Yellow, R.color.Green);
        refreshLayout.setHeaderView(header);
        refreshLayout.setFloatRefresh(true);
        refreshLayout.setEnableRefresh(true);
        refreshLayout.setEnableLoadmore(true);
        refreshLayout.setEnableOverScroll(true);
        refreshLayout.setOverScrollTopShow(false);
        refreshLayout.setOverScrollBottomShow(false);
        refreshLayout.setOverScrollRefreshShow(false);

        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                LogUtil.i("onRefresh: 1");
                // Pull-down always starts again at page 1, which clears and rebuilds the list.
                curPage = 1;
                refreshData(curPage, pageSize);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                // Advanced before the request: from page 2, a pull asks for page 3, and a no-data
                // reply takes curPage back to 2.
                curPage++;
                refreshData(curPage, pageSize);
            }
        });
    }

    /**
     * The page argument decides whether the list is reset, and pageSize shadows the field. Error
     * code 0 appends the parsed records, -2 means no cloud data, and any other code only shows a
     * toast without changing the list or curPage. Both callbacks finish by stopping the refresh
     * animations and updating the empty state.
     */
    private void refreshData(final int page, int pageSize) {
        if (user != null) {
            //有用户登陆 加载网络数据 加载失败时加载本地数据
            FatCloudManager.getInstance().queryFatRecord(user.getUserId(), bodyPosition,
                    FatConfigManager.getInstance().getCurMeasureMemberId(), dateStr, page, pageSize, recordType, new RequestResultInterface() {
                        @Override
                        public void onSuccess(final RespMsg resp) {
                            // The clear happens before the error code is checked, so a page-1
                            // reply with any code starts from an empty allFatList.
                            if (page == 1) {
                                //当前是第一页 清空已有数据
                                allFatList.clear();
                            }
                            //正常返回
                            // No cloud data (-2) on page 1 still shows the unsynced local records.
                            if (resp.getErrorcode() == 0 || (resp.getErrorcode() == -2 && page == 1)) {
                                List<FatRecord> list;
                                try {
                                    // Parses the response data as a JSON array of FatRecord; a
                                    // parse failure raises the IOException handled below.
                                    list = JsonUtil.getList(FatRecord[].class, resp.getData());
                                    if (list.size() > 0) {
                                        allFatList.addAll(list);
                                    }

                                    //更新显示
                                    if (page == 1) {
                                        //1.本地还没有上传的离线数据 就是cache为1的
                                        List<FatRecord> localFatRecordList = FatCloudManager.getInstance().getLocalFatRecordListByUserId(user.getUserId(), bodyPosition,
                                                dateStr, FatConfigManager.getInstance().getCurMeasureMemberId(), recordType);
                                        // Only records still flagged as local cache are added, so
                                        // records already uploaded come from the cloud result. The
                                        // sort that follows runs only on page 1, and later pages
                                        // are appended in server order.
                                        for (FatRecord fatRecord : localFatRecordList) {
                                            if (fatRecord.isLocalCache())
                                                allFatList.add(fatRecord);
                                        }

                                        //2.根据下载的数据 根据时间排序
                                        Collections.sort(allFatList, new SortByDate());
                                    }

                                    //3.更新显示
                                    listAdapter.setData(allFatList);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // A parse failure rolls back the load-more increment and
                                    // clamps the counter at 1, then shows whatever allFatList
                                    // already holds.
                                    curPage--;
                                    if (curPage < 1)
                                        curPage = 1;
                                    listAdapter.setData(allFatList);
                                }

                            } else if (resp.getErrorcode() == -2) {
                                //没有数据
                                curPage--;
                                // Reached only for -2 beyond page 1, meaning past the last page;
                                // the decrement above undoes load-more's increment, so page 3 with
                                // no data returns curPage to 2.
                                listAdapter.setData(allFatList);
                            } else {
                                // Other error codes leave both the list and curPage as they were.
                                ToastUtil.showToast(mContext, R.string.app_login_error_3, Toast.LENGTH_LONG);
                            }
                            // Both finish calls run whichever gesture started the load, so the
                            // active animation stops in either case.
                            refreshLayout.finishLoadmore();
                            refreshLayout.finishRefreshing();
                            // Runs after setData so it sees the adapter's new list.
                            updateEmptyUI();
                        }

                        @Override
                        public void onFailure(String err) {
                            ToastUtil.showToast(mContext, R.string.app_login_error_4, Toast.LENGTH_LONG);
                            // Undo the increment from load-more, but never go below page 1, since
                            // pages are 1-based.
                            curPage--;
                            if (curPage < 1)
                                curPage = 1;
                            //加载失败 拿出本地离线数据
                            allFatList.clear();
                            // The fallback adds every matching local record, synced or not, and
                            // drops all cloud records already shown, whatever page was requested.
                            loadLocalRecords();
                            refreshLayout.finishLoadmore();
                            refreshLayout.finishRefreshing();
                            updateEmptyUI();
                        }
                    });
        }
    }

    /**
     * Uses the same user, body position, date, member and type filters as the cloud query. A null
     * or empty result leaves the list unsorted, but setData still runs so the empty-state check
     * sees the current list.
     */
    private void loadLocalRecords() {
        List<FatRecord> localFatRecordList = FatCloudManager.getInstance().getLocalFatRecordListByUserId(user.getUserId(), bodyPosition,
                dateStr, FatConfigManager.getInstance().getCurMeasureMemberId(), recordType);
        if (localFatRecordList != null && localFatRecordList.size() > 0) {
            allFatList.addAll(localFatRecordList);

            //根据下载的数据 根据时间排序
            Collections.sort(allFatList, new SortByDate());
        }
        listAdapter.setData(allFatList);
    }

    private void updateEmptyUI() {
        // Empty means the adapter list is null or has no items; NetUtil then picks between the
        // no-data text and the network error text.
        if (listAdapter.getList() == null || listAdapter.getList().size() <= 0) {
            if (NetUtil.isNetworks(this))
                mTvEmpty.setText(R.string.app_main_empty_no_data);
            else
                mTvEmpty.setText(R.string.app_login_error_4);
            mTvEmpty.setVisibility(View.VISIBLE);
            // While hidden, pulling to refresh is unavailable; the filter dialog can still call
            // refreshData, which can show the layout again.
            refreshLayout.setVisibility(View.GONE);
        } else {
            refreshLayout.setVisibility(View.VISIBLE);
            mTvEmpty.setVisibility(View.GONE);
        }
    }

    /**
     * Compares record2 against record1, reversing the usual order, so records are sorted by
     * getRecordDate in descending order, newest first.
     */
    class SortByDate implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            //降序
            FatRecord record1 = (FatRecord) o1;
            FatRecord record2 = (FatRecord) o2;
            return record2.getRecordDate().compareTo(record1.getRecordDate());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LogUtil.i("onItemClick: " + position);

        Intent intent = new Intent(mContext, HistoryRecordActivity.class);
        // The list goes to the detail screen through a static setter rather than intent extras,
        // and the passed position indexes that same list.
        HistoryRecordActivity.setListObj(listAdapter.getList());
        intent.putExtra("history_record_position", position);
        startActivity(intent);
    }

    /**
     * Bottom-sheet variant of deletion; its single button leads into the same confirmation dialog
     * as the row's delete button.
     */
    private void showBottomDelete(FatRecord fatRecord) {
        DeleteDialog deleteDialog = new DeleteDialog(mContext, R.style.Dialog);
        deleteDialog.setOnDeleteDialogListerner(new DeleteDialog.onDeleteDialogListerner() {
            @Override
            public void onClick() {
                comfirmDelete(fatRecord);
            }
        });
        deleteDialog.show();
    }

    /**
     * Asks for confirmation, then deletes in two steps: the local store first, then the cloud when
     * a network is present.
     */
    private void comfirmDelete(final FatRecord fatRecord) {
        DialogManager dialogManager = new DialogManager(mContext, null,
                getString(R.string.app_device_list_dialog_delete_title),
                getString(R.string.app_device_list_dialog_delete_btn_right), getString(R.string.cancel));
        dialogManager.setOnDiaLogListener(new DialogManager.OnDialogListener() {
            @Override
            public void dialogBtnRightOrSingleListener(View view, DialogInterface dialog, int position) {
                //1本地保存删除
                boolean isDeleteOk = FatCloudManager.getInstance().delLocalFatRecord(fatRecord);
                // The row leaves the screen only if the local delete succeeded.
                if (isDeleteOk) {
                    listAdapter.removeFatReCord(fatRecord);
                    listAdapter.notifyDataSetChanged();
                    allFatList.remove(fatRecord);
                }
                // Offline, the delete stops after the local step and the cloud request is not
                // made.
                if (!NetUtil.isNetworks(HistoryListActivity.this))
                    return;
                //2网络删除
                FatCloudManager.getInstance().delFatRecordById(fatRecord.getId(), new RequestResultInterface() {
                    @Override
                    public void onSuccess(RespMsg resp) {
                        // Static flag telling MainCurveFragment to reload its data.
                        MainCurveFragment.isReLoadData = true;
                        // The record may already be gone after the local step; ArrayList.remove
                        // returns false for an absent object, so repeating the removal leaves the
                        // list unchanged.
                        listAdapter.removeFatReCord(fatRecord);
                        listAdapter.notifyDataSetChanged();
                        allFatList.remove(fatRecord);
                        //移除之后 当数据列表不足一个页面 则重新加载第一页数据
                        if (allFatList.size() < pageSize) {
                            // Top the list up after a cloud delete. The server's pages have moved
                            // up by one record, so page 1 is loaded again: with pageSize 15 and 14
                            // records left, the record that moved into page 1 shows.
                            curPage = 1;
                            // curPage is reset too, so load-more then continues from page 2 of the
                            // reloaded list.
                            refreshData(curPage, pageSize);
                        }
                    }

                    @Override
                    public void onFailure(String err) {
                        // Only a toast is shown; if the local delete succeeded, the row is already
                        // gone from the screen.
                        ToastUtil.showToast(HistoryListActivity.this, R.string.app_delete_fail, Toast.LENGTH_LONG);
                    }
                });
            }

            @Override
            public void dialogBtnLeftListener(View view, DialogInterface dialog, int position) {
            }
        });
        dialogManager.setVerticalScreen(true);
        dialogManager.showDialog();
    }

    @Override
    protected int getContentViewId() {
        // Layout holding the title bar, the refresh layout with its list, and the empty-state
        // text.
        return R.layout.activity_history_list;
    }

}
