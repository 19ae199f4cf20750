/*
 * Shows a line chart of fat and muscle records for one body position, chosen by tab, with a panel
 * describing the most recent record. Selecting a tab, or a delayed handler message, runs
 * checkCurve. It maps the tab to a body position code, shows the newest local record, asks the
 * cloud for a newer one, and starts loadCurveData. loadCurveData fetches fat and muscle records,
 * either through two chained remote requests or from the local store. Both lists go to
 * showQueryFatRecord, which plots each against a shared sorted date axis and counts finished types
 * in requestCount, so a new load from checkCurve starts only after both are done. The week, month
 * and year buttons change query_date, which sets query granularity, labels and zoom.
 */
package com.bravolor.fat.fragment;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.material.tabs.TabLayout;
import com.bravolor.fat.R;
import com.bravolor.fat.activity.HistoryListActivity;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.fat.utils.DateUtil;
import com.bravolor.fat.utils.DensityUtil;
import com.bravolor.fat.utils.MetricInchUnitUtil;
import com.bravolor.fat.utils.NetUtil;
import com.bravolor.fat.utils.SPUtil;
import com.bravolor.fat.utils.StringAxisValueFormatter;
import com.bravolor.fat.widget.CurveViewViewGroup;
import com.bravolor.fat.widget.GlideCircleTransform;
import com.bravolor.fat.widget.BravolorFatLineChart;
import com.bravolor.fat.widget.BravolorFatMarkerView;
import com.bravolor.sdk.common.RequestResultInterface;
import com.bravolor.sdk.entity.FatRecord;
import com.bravolor.sdk.entity.RespMsg;
import com.bravolor.sdk.entity.User;
import com.bravolor.sdk.manager.FatCloudManager;
import com.bravolor.sdk.util.JsonUtil;
import org.xutils.common.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

/**
 * Implements the chart value listener and the click listener for the week, month and year range
 * buttons.
 */
public class MainCurveFragment extends BaseFragment implements OnChartValueSelectedListener, View.OnClickListener {
    private static final String TAG = "MainCurveFragment";
    private BravolorFatLineChart mLineChart;
    private TabLayout mTabLayout;
    private User user;
    private CurveViewViewGroup mCurveViewViewGroup;
    private TextView mCurveViewTitleTv;
    private ImageView mHeadImage;

    /**
     * Tab order matters because checkCurve maps the selected tab index to a body position code:
     * tab 0 becomes position 0, tab 1 position 6, tab 2 position 2, tab 3 position 3 and tab 4
     * position 5. Reordering this array without that switch shows the wrong curve.
     */
    private Integer[] tabTitles = new Integer[]{R.string.yao_text, R.string.fubu_text, R.string.shou_text,
            R.string.tui_text, R.string.xiaotui_text};
    private List<Integer> tabTitleList;
    private boolean isZoomFirst = true;
    private TextView mWeekTv, mMonthTv, mYearTv;
    /**
     * Body position code held as a string. It keys the queries, limit lines, curve colours and the
     * extra sent to HistoryListActivity, and updateLimitLine reparses it with Integer.parseInt, so
     * it must stay numeric.
     */
    private String mBodyPosition = "0";
    /**
     * Negated and passed to DateUtil.getOldDate to give the start date of every remote and local
     * record query.
     */
    private int maxSelectDate = 1080;
    private LinearLayout mDayLayout;
    private LinearLayout mReferLayout;
    /**
     * Static, so it is shared across instances. True means the next onStart reloads the curve:
     * initGetData sets it, opening HistoryListActivity clears it, and onStart clears it after
     * acting on it.
     */
    public static boolean isReLoadData = true;
    private FatRecord recentlyFatRecord;
    /**
     * Fat and muscle records of the current load, in the order the query returned them. Each load
     * replaces them, and findFatRecordByIndexAndType reads them when a marker is clicked.
     */
    private List<FatRecord> listFatRecords = new ArrayList<>();
    private List<FatRecord> listMuscleRecords = new ArrayList<>();
    private ArrayList<FatRecord> list;
    /**
     * Message 1 is the only one acted on; onStart posts it with a delay to reload the curve when
     * the right tab is already selected.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                checkCurve();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView: ");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "onStart: ");
        // A reload is done by selecting the tab stored for the current body part, because
        // selecting a different tab fires onTabSelected and with it checkCurve.
        // getSelectedTabPosition returns -1 before any tab is selected, so it differs from any
        // valid stored index. A stored index of 5 or more has no tab here and falls back to tab 0.
        if (isReLoadData && mTabLayout.getSelectedTabPosition() != FatConfigManager.getInstance().getCurBodyParts().getTabIndex()) {
            if (FatConfigManager.getInstance().getCurBodyParts().getTabIndex() >= tabTitles.length) {
                mTabLayout.getTabAt(0).select();
            } else {
                mTabLayout.getTabAt(FatConfigManager.getInstance().getCurBodyParts().getTabIndex()).select();
            }
        } else {
            if (isReLoadData) {
                // When the right tab is already selected, no selection event will fire, so
                // checkCurve is triggered through mHandler after a one-second delay instead.
                mHandler.sendEmptyMessageDelayed(1, 1000);
            }
        }
        isReLoadData = false;
    }

    @Override
    protected void initGetData() {
        // Marks the first onStart as needing a load. The views must be looked up before
        // initTabLayout and initChat use them.
        isReLoadData = true;
        mTabLayout = view_Parent.findViewById(R.id.tab_layout);
        mLineChart = view_Parent.findViewById(R.id.chat);
        mCurveViewViewGroup = view_Parent.findViewById(R.id.curve_desc);
        mCurveViewTitleTv = view_Parent.findViewById(R.id.curve_desc_title);
        mHeadImage = view_Parent.findViewById(R.id.ci_view);

        mWeekTv = view_Parent.findViewById(R.id.week);
        mWeekTv.setOnClickListener(this);
        mMonthTv = view_Parent.findViewById(R.id.month);
        mMonthTv.setOnClickListener(this);
        mYearTv = view_Parent.findViewById(R.id.year);
        mYearTv.setOnClickListener(this);
        mDayLayout = view_Parent.findViewById(R.id.day_ll);

        mReferLayout = view_Parent.findViewById(R.id.refer_icon);

        // May be null; checkCurve then returns without loading, and intiHeadImage skips the user's
        // own image URL.
        user = FatConfigManager.getInstance().getCurLoginUser();
        initTabLayout();
        initChat();
        intiHeadImage();
    }

    private void intiHeadImage() {
        String url_image = "";
        if (user != null) {
            url_image = user.getHeadImageUrl();
        }
        mHeadImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // In this mode a bundled drawable is shown and no URL is loaded.
        if (FatConfigManager.getInstance().isFangkeMode()) {
            mHeadImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.fangke));
        } else {

            // The current measure member's image takes precedence over the user's own. If the
            // resulting URL is null, nothing is loaded and the view keeps what it had.
            if (FatConfigManager.getInstance().getCurMeasureMember() != null) {
                url_image = FatConfigManager.getInstance().getCurMeasureMember().getHttpHeadImage();
            }
            if (url_image != null) {
                // Online, the URL is saved under INFO_IMAGE_LOAD before loading. Offline, the last
                // saved URL is loaded instead, or null if none was saved, and the default head
                // icon serves as placeholder and on error.
                if (NetUtil.isNetworks(mContext)) {
                    SPUtil.savaString(mContext, "INFO_IMAGE_LOAD", url_image);
                    Glide.with(this)
                            .load(url_image)
                            .placeholder(R.drawable.app_person_head_icon)
                            .error(R.drawable.app_person_head_icon)
                            .centerCrop()
                            .transform(new GlideCircleTransform(mContext))
                            .dontAnimate()
                            .into(mHeadImage);
                } else {
                    Glide.with(this)
                            .load(SPUtil.getString(mContext, "INFO_IMAGE_LOAD", null))
                            .placeholder(R.drawable.app_person_head_icon)
                            .error(R.drawable.app_person_head_icon)
                            .centerCrop()
                            .transform(new GlideCircleTransform(mContext))
                            .dontAnimate()
                            .into(mHeadImage);
                }
            }
        }
    }

    private void showPositionDesc(FatRecord record) {
        // A null record hides the whole description panel, the day selector and the reference
        // icon.
        if (record == null) {
            mCurveViewViewGroup.setVisibility(View.GONE);
            mCurveViewTitleTv.setVisibility(View.GONE);
            mDayLayout.setVisibility(View.GONE);
            mReferLayout.setVisibility(View.GONE);
            return;
        }
        mCurveViewViewGroup.setVisibility(View.VISIBLE);
        mCurveViewTitleTv.setVisibility(View.VISIBLE);
        mDayLayout.setVisibility(View.VISIBLE);
        mReferLayout.setVisibility(View.VISIBLE);
        String pFat = record.getRecordValue();
        // The last two characters of the record value are dropped before parsing, so the value
        // must be a number followed by a two-character suffix. A value shorter than two
        // characters, or with a non-numeric body, throws.
        String unit = MetricInchUnitUtil.getUnitStr(Float.parseFloat(pFat.substring(0, pFat.length() - 2)));
        String day = record.getRecordDate();
        String positionName;
        if (record.getRecordType() != null && record.getRecordType().intValue() == FatRecord.TYPE.MUSCLE.value()) {
            positionName = mContext.getString(R.string.muscle);
        } else {
            positionName = mContext.getString(R.string.fat);
        }
        // Local cache records, and any record while offline, use the local image path; others use
        // the HTTP image. checkCurve copies the local path into the HTTP field of the local
        // record, so both branches give that record a usable path.
        mCurveViewViewGroup.setPosition(record.getBodyPosition() + "", unit, day, record.isLocalCache() || !NetUtil.isNetworks(mContext) ? record.getRecordImage() : record.getHttpRecordImage(), positionName);
        mCurveViewViewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, HistoryListActivity.class);
                intent.putExtra("SELECT_BODY_KEY", mBodyPosition + "");
                // Cleared so that returning from the history list does not trigger a reload in
                // onStart.
                isReLoadData = false;
                startActivity(intent);

            }
        });
    }

    private void initChat() {
        mLineChart.setBackgroundColor(Color.WHITE);
        mLineChart.getDescription().setEnabled(false);
        mLineChart.setTouchEnabled(true);
        mLineChart.setOnChartValueSelectedListener(this);
        mLineChart.setDrawGridBackground(false);
        mLineChart.setDragEnabled(true);
        mLineChart.setScaleYEnabled(false);
        mLineChart.setScaleXEnabled(true);
        mLineChart.setPinchZoom(true);
        mLineChart.getLegend().setEnabled(false);
        // Offsets are zero except for 20dp at the bottom, which leaves room for the x labels only.
        // showQueryFatRecord adds a 50 extra bottom offset once data exists.
        mLineChart.setViewPortOffsets(0, 0, 0, DensityUtil.dip2px(mContext, 20));

        // This call replaces the listener set just above, so selections arrive here. When
        // isMarkerAllNull reports no marker, a fresh marker is created and the highlight is
        // applied again so it is drawn with the new marker.
        mLineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                if (mLineChart.isMarkerAllNull()) {
                    createMakerView();
                    mLineChart.highlightValue(h);
                }
            }

            @Override
            public void onNothingSelected() {
                LogUtil.i("===");
            }
        });

        mLineChart.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

            }

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

            }

            @Override
            public void onChartLongPressed(MotionEvent me) {

            }

            @Override
            public void onChartDoubleTapped(MotionEvent me) {

            }

            @Override
            public void onChartSingleTapped(MotionEvent me) {
            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

            }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
                Log.i("TTT", "scaleX=" + scaleX);
            }

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {

            }
        });

        // The marker is created before the axes are configured. Axis range and labels are filled
        // in later by showQueryFatRecord and initXAxisValue once data arrives.
        createMakerView();

        initXAxis();

        initYLeftAxis();

        initYRightAxis();

    }

    public void createMakerView() {
        BravolorFatMarkerView mv = new BravolorFatMarkerView(mContext, R.layout.custom_marker_view, this);
        // The same marker goes to the chart twice: once through
        // setBravolorFatMarkerViewWeakReference and once as its drawn marker. initChat's selection
        // listener recreates it when the chart reports none.
        mLineChart.setBravolorFatMarkerViewWeakReference(mv);
        mLineChart.setMarker(mv); // Set the marker to the chart
        mv.setMarkerViewClick(new BravolorFatMarkerView.MarkerViewClick() {
            @Override
            public void onMarkerViewClick(int itemPosition, String type) {
                // The click is resolved against the lists of the last load. The history screen
                // opens at the record's body position, date and type, and isReLoadData is cleared
                // so coming back keeps the current curve.
                FatRecord lastFatRecord = findFatRecordByIndexAndType(itemPosition, type);
                if (lastFatRecord != null) {

                    Intent intent = new Intent(mContext, HistoryListActivity.class);
                    intent.putExtra("SELECT_BODY_KEY", mBodyPosition + "");
                    intent.putExtra("SELECT_DATE_KEY", lastFatRecord.getRecordDate());
                    intent.putExtra("SELECT_RECORD_TYPE_KEY", lastFatRecord.getRecordType());
                    isReLoadData = false;
                    startActivity(intent);
                }
            }
        });


    }

    /**
     * Positions count from the far end of the list because showQueryFatRecord plots each list in
     * reverse. Position p maps to index size - p - 1, so with 5 records position 0 returns the
     * last record, which was plotted first. A type other than FAT (compared case-insensitively) is
     * looked up among the muscle records, and null is returned when the size guard fails.
     */
    public FatRecord findFatRecordByIndexAndType(int itemPosition, String type) {
        if (FatRecord.TYPE.FAT.name().equalsIgnoreCase(type)) {
            if (listFatRecords.size() > itemPosition - 1) {
                return listFatRecords.get(listFatRecords.size() - itemPosition - 1);
            }
        } else {
            if (listMuscleRecords.size() > itemPosition - 1) {
                return listMuscleRecords.get(listMuscleRecords.size() - itemPosition - 1);
            }
        }
        return null;
    }

    public void initXAxis() {
        XAxis xAxis = mLineChart.getXAxis();
        xAxis.setTextColor(Color.parseColor("#c4c4c4"));
        xAxis.setTextSize(11f);
        // Entries start at x 0, so a minimum of -1 leaves one empty slot before the first date.
        // showQueryFatRecord sets the maximum to the date count, one past the last entry.
        xAxis.setAxisMinimum(-1);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(true);
        xAxis.setDrawLabels(true);
        xAxis.setGridDashedLine(new DashPathEffect(new float[]{10, 10}, 0f));
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1.0f); // only intervals of 1 day
        xAxis.setGridColor(Color.parseColor("#c4c4c4"));
    }

    public void initYLeftAxis() {
        YAxis leftAxis = mLineChart.getAxisLeft();
        leftAxis.setTextColor(Color.parseColor("#b8b8b8"));
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawTopYLabelEntry(true);
        leftAxis.setCenterAxisLabels(false);
        // Labels are drawn inside the plot because the viewport offsets leave no left margin. The
        // minimum of 0 below is also where the fill formatter ends each curve's fill.
        leftAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);

        leftAxis.setAxisMinimum(0);
    }

    private void updateLimitLine() {
        // Existing limit lines are removed first because this runs after every plot; without it
        // the lines would pile up.
        mLineChart.getAxisLeft().removeAllLimitLines();
        //没有脸部隐藏标线
        if (!mBodyPosition.equalsIgnoreCase("1")) {
            // Two dashed reference lines come from the configured maximum normal and maximum thin
            // values for the current position. They are converted to the display unit the same way
            // the plotted values are, so they share the chart's scale.
            LimitLine llxAxis = new LimitLine(MetricInchUnitUtil.getUnitValue(FatConfigManager.getInstance().getCurBodyParts(Integer.parseInt(mBodyPosition)).getMaxNormalValue()), getString(R.string.standard_thickness));
            llxAxis.setLineWidth(0.5f);
            llxAxis.enableDashedLine(10f, 10f, 0f);
            llxAxis.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);

            llxAxis.setTextSize(12f);
            llxAxis.setYOffset(1f);
            llxAxis.setTextColor(Color.parseColor("#88b8b8b8"));
            llxAxis.setLineColor(Color.parseColor("#44ee5132"));

            LimitLine llxAxis1 = new LimitLine(MetricInchUnitUtil.getUnitValue(FatConfigManager.getInstance().getCurBodyParts(Integer.parseInt(mBodyPosition)).getMaxThinValue()), getString(R.string.standard_thin));
            llxAxis1.setLineWidth(0.5f);
            llxAxis1.enableDashedLine(10f, 10f, 0f);
            llxAxis1.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
            llxAxis1.setYOffset(1f);
            llxAxis1.setTextSize(12f);
            llxAxis1.setTextColor(Color.parseColor("#88b8b8b8"));
            llxAxis1.setLineColor(Color.parseColor("#44077DFE"));
            mLineChart.getAxisLeft().addLimitLine(llxAxis);
            mLineChart.getAxisLeft().addLimitLine(llxAxis1);
        }
    }

    public void initYRightAxis() {
        YAxis rightAxis = mLineChart.getAxisRight();
        // Only the left axis is drawn; the right axis is disabled but still kept at a minimum of
        // 0.
        rightAxis.setEnabled(false);
        rightAxis.setAxisMinimum(0);

        rightAxis.setDrawGridLines(false);
    }

    public void initTabLayout() {
        // Tabs are added without selecting any, so the first selection, made in onStart, fires
        // onTabSelected and loads the curve.
        tabTitleList = Arrays.asList(tabTitles);
        mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        for (int i = 0; i < tabTitleList.size(); i++) {
            mTabLayout.addTab(mTabLayout.newTab().setText(getString(tabTitleList.get(i))), i, false);
        }
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.i(TAG, "onTabSelected: ");
                // Loading runs before the custom view is set. The selected tab gets a larger, dark
                // TextView built from its own text, and onTabUnselected removes it so the tab
                // returns to the default look.
                checkCurve();
                TextView textView = new TextView(getContext());//创建一个用于设置的TextView
                textView.setText(tab.getText());//设置文本为原始tab的文本
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(18);
                textView.setTextColor(0xFF040404);
                tab.setCustomView(textView);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Log.i(TAG, "onTabUnselected: ");
                tab.setCustomView(null);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Log.i(TAG, "onTabReselected: ");
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.i(TAG, "onHiddenChanged: hidden" + hidden);
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume: ");
    }

    /**
     * Layout inflated for this fragment; it must contain every view id looked up in initGetData.
     */
    @Override
    protected int setLayoutResouceId() {
        return R.layout.fragment_main_curve;
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {
        Log.i(TAG, "onValueSelected: ");
    }

    @Override
    public void onNothingSelected() {
        Log.i(TAG, "onNothingSelected: ");
    }

    /**
     * Counts the record types whose results have reached showQueryFatRecord in the current load.
     * loadCurveData sets it to 0 and each showQueryFatRecord call adds one, so it reaches 2 once
     * fat and muscle are both shown. checkCurve starts a new load only at 2, and the dialog is
     * closed at 2.
     */
    int requestCount = 2;
    /**
     * Display range. MONTH is queried with WEEK granularity, so week and month share the same
     * records and differ only in labels.
     */
    private FatCloudManager.QUERY_DATE query_date = FatCloudManager.QUERY_DATE.MONTH;
    /**
     * One LineData is reused across loads: loadCurveData clears its values, and showQueryFatRecord
     * adds one data set per non-empty record type.
     */
    LineData data = new LineData();
    /**
     * Sorted, distinct record dates of both types. An entry's x value is its date's index here,
     * and the axis labels are built from this list in the same order.
     */
    List<String> listX = new ArrayList<>();
    /**
     * Member id captured by the last checkCurve; setReshDate compares it to detect a member
     * change.
     */
    private Integer familyMemberId = null;

    /**
     * Synchronized and gated by requestCount, so a call made while a load is running returns at
     * once. It shows the latest local record immediately, then the remote one if newer, and starts
     * loadCurveData for the chart. A tab index outside the switch keeps the previous body
     * position.
     */
    synchronized public void checkCurve() {
        //防止重复加载
        if (requestCount != 2) {
            return;
        }
        familyMemberId = FatConfigManager.getInstance().getCurMeasureMemberId();
        if (user == null) return;
        switch (mTabLayout.getSelectedTabPosition()) {
            case 0: //腰部
                mBodyPosition = 0 + "";
                break;
            case 1: //腹部
                mBodyPosition = 6 + "";
                break;
            case 2: //手臂
                mBodyPosition = 2 + "";
                break;
            case 3: //腿部
                mBodyPosition = 3 + "";
                break;
            case 4: //小腿
                mBodyPosition = 5 + "";
                break;
            case 5:
                mBodyPosition = 11 + "";
                break;
            case 6:
                mBodyPosition = 12 + "";
                break;
            default:
                break;
        }
        // The local record is shown at once, before the network answer arrives.
        recentlyFatRecord = FatCloudManager.getInstance().queryLocalRecentlyPositionFatRecord(user.getUserId(), mBodyPosition + "", FatConfigManager.getInstance().getCurMeasureMemberId(), null);
        if (recentlyFatRecord != null) {
            // A local record has only a local image, so the path is copied into the HTTP field
            // that showPositionDesc reads when online.
            recentlyFatRecord.setHttpRecordImage(recentlyFatRecord.getRecordImage());
        }
        showPositionDesc(recentlyFatRecord);
        FatCloudManager.getInstance().queryRecentlyPositionFatRecord(user.getUserId(), mBodyPosition + "", FatConfigManager.getInstance().getCurMeasureMemberId(), null, new RequestResultInterface() {
            @Override
            public void onSuccess(RespMsg respMsg) {
                if (respMsg.getErrorcode() == 0) {
                    FatRecord orderRecord = JSONObject.parseObject(respMsg.getData(), FatRecord.class);
                    // Dates compare as strings. The remote record replaces the shown one only when
                    // there is no local record or its date sorts later; equal dates keep the local
                    // one. A non-zero error code leaves the local record in place.
                    if (recentlyFatRecord == null || orderRecord.getRecordDate().compareTo(recentlyFatRecord.getRecordDate()) > 0) {
                        showPositionDesc(orderRecord);
                    }
                }
            }

            @Override
            public void onFailure(String error) {
                // On failure the local record is queried again and shown, which hides the panel if
                // there is none.
                showPositionDesc(FatCloudManager.getInstance().queryLocalRecentlyPositionFatRecord(user.getUserId(), mBodyPosition + "", FatConfigManager.getInstance().getCurMeasureMemberId(), null));
            }
        });
        loadCurveData();
    }

    private void loadCurveData() {
        // Resetting to 0 makes checkCurve refuse new loads until both record types have been
        // shown. Old values and lists are cleared only when the chart already holds data.
        requestCount = 0;
        if (mLineChart != null && mLineChart.getData() != null) {
            mLineChart.getData().clearValues();
            listFatRecords.clear();
            listMuscleRecords.clear();
            listX.clear();
        }
        // Offline, both record types come from the local store and are shown synchronously.
        if (!NetUtil.isNetworks(getContext())) {
            loadLocalCatchData();
            return;
        }
        // Fat records are requested first, and the muscle request is sent only after they succeed,
        // so both lists are in hand before the shared date axis is built.
        FatCloudManager.getInstance().queryFatRecord(user.getUserId(), mBodyPosition + "", FatConfigManager.getInstance().getCurMeasureMemberId(),
                DateUtil.getOldDate(-maxSelectDate), Integer.valueOf(FatRecord.TYPE.FAT.value()), query_date == FatCloudManager.QUERY_DATE.MONTH ? FatCloudManager.QUERY_DATE.WEEK : query_date, new RequestResultInterface() {
                    @Override
                    public void onSuccess(RespMsg respMsg) {
                        if (respMsg.getErrorcode() == 0) {
                            try {
                                // The parsed list is kept as listFatRecords for use once the
                                // chained muscle request answers.
                                list = JsonUtil.getList(FatRecord[].class, respMsg.getData());
                                listFatRecords = list;
                                FatCloudManager.getInstance().queryFatRecord(user.getUserId(), mBodyPosition + "", FatConfigManager.getInstance().getCurMeasureMemberId(),
                                        DateUtil.getOldDate(-maxSelectDate), Integer.valueOf(FatRecord.TYPE.MUSCLE.value()), query_date == FatCloudManager.QUERY_DATE.MONTH ? FatCloudManager.QUERY_DATE.WEEK : query_date, new RequestResultInterface() {
                                            @Override
                                            public void onSuccess(RespMsg respMsg) {
                                                if (respMsg.getErrorcode() == 0) {
                                                    try {
                                                        listMuscleRecords = JsonUtil.getList(FatRecord[].class, respMsg.getData());
                                                        // Dates from both types are merged, then sorted and
                                                        // deduplicated, so a date in both lists gets one x
                                                        // index and the two curves line up.
                                                        for (int s = 0; s < listFatRecords.size(); s++) {
                                                            listX.add(listFatRecords.get(s).getRecordDate());
                                                        }
                                                        for (int s = 0; s < listMuscleRecords.size(); s++) {
                                                            listX.add(listMuscleRecords.get(s).getRecordDate());
                                                        }
                                                        listX = sortAndDupList(listX);
                                                        showQueryFatRecord(listFatRecords, FatRecord.TYPE.FAT);
                                                        showQueryFatRecord(listMuscleRecords, FatRecord.TYPE.MUSCLE);
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                } else {
                                                    // A muscle error code or failure reloads both types
                                                    // from the local store, discarding the remote fat
                                                    // records.
                                                    loadLocalCatchData();
                                                }
                                            }

                                            @Override
                                            public void onFailure(String error) {
                                                loadLocalCatchData();

                                            }
                                        });
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // An error answer ends the load like a failure, so the next one can run.
                            loadLocalCatchData();
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        // A failed fat request also falls back to local data for both types.
                        loadLocalCatchData();
                    }
                });
    }

    /**
     * Both lists are replaced from the local store using the same position, member, start date and
     * granularity as the remote queries. Dates are added to listX as in the remote path, and the
     * two showQueryFatRecord calls advance requestCount by two.
     */
    private void loadLocalCatchData() {
        listFatRecords = FatCloudManager.getInstance().findLocalRecordByDate(user.getUserId(), FatConfigManager.getInstance().getCurMeasureMemberId(),
                mBodyPosition + "", DateUtil.getOldDate(-maxSelectDate), Integer.valueOf(FatRecord.TYPE.FAT.value()), query_date == FatCloudManager.QUERY_DATE.MONTH ? FatCloudManager.QUERY_DATE.WEEK : query_date);

        listMuscleRecords = FatCloudManager.getInstance().findLocalRecordByDate(user.getUserId(), FatConfigManager.getInstance().getCurMeasureMemberId(),
                mBodyPosition + "", DateUtil.getOldDate(-maxSelectDate), Integer.valueOf(FatRecord.TYPE.MUSCLE.value()), query_date == FatCloudManager.QUERY_DATE.MONTH ? FatCloudManager.QUERY_DATE.WEEK : query_date);
        for (int s = 0; s < listFatRecords.size(); s++) {
            listX.add(listFatRecords.get(s).getRecordDate());
        }
        for (int s = 0; s < listMuscleRecords.size(); s++) {
            listX.add(listMuscleRecords.get(s).getRecordDate());
        }
        listX = sortAndDupList(listX);
        showQueryFatRecord(listFatRecords, FatRecord.TYPE.FAT);
        showQueryFatRecord(listMuscleRecords, FatRecord.TYPE.MUSCLE);
    }

    /**
     * Adds the curve of one record type to the chart and rescales the x axis.
     *
     * @param recordType
     */
    private void showQueryFatRecord(List<FatRecord> list, FatRecord.TYPE recordType) {
        // Counted before the isAdded check, so a result that arrives after the fragment is
        // detached still completes the load and lets later loads start.
        requestCount++;
        if (!isAdded()) return;
        if (recordType == FatRecord.TYPE.FAT) {
            listFatRecords = list;
        } else {
            listMuscleRecords = list;
        }
        // An empty list adds no data set. The chart is cleared only when both types are empty, so
        // one empty type leaves the other curve visible.
        if (list.size() != 0) {
            ArrayList<Entry> values = new ArrayList<>();
            // Records are plotted from the last to the first; each value is converted to the
            // display unit and placed at its date's index in listX. With fat dates A and C and
            // muscle dates B and C, listX is [A, B, C]: fat entries land at x 0 and 2, muscle
            // entries at 1 and 2.
            int rightIndex = list.size() - 1;
            for (int i = 0; i < list.size(); i++) {
                float pFat = MetricInchUnitUtil.getUnitValue(Float.parseFloat(list.get(rightIndex - i).getRecordValue()));
                String date = list.get(rightIndex - i).getRecordDate();
                // place the value at the x index of its date
                for (int j = 0; j < listX.size(); j++) {
                    if (date.equalsIgnoreCase(listX.get(j))) {
                        values.add(new Entry(j, pFat));
                        break;
                    }
                }
            }

            // Adding the set to the shared data and setting it again redraws both types. The
            // labels are rebuilt because listX may have changed.
            data.addDataSet(setDataSetProperty(values, mBodyPosition, recordType));
            mLineChart.setData(data);
            mLineChart.setBodyPosition(mBodyPosition);
            initXAxisValue();
            mLineChart.setExtraBottomOffset(50f);
        } else if (listFatRecords.size() == 0 && listMuscleRecords.size() == 0) {
            mLineChart.setNoDataText(getString(R.string.empty));
            mLineChart.setNoDataTextColor(getResources().getColor(R.color.grey_low));
            mLineChart.clear();
            listX.clear();
        }

        float zoomValue = 1.5f;
        // Dates occupy x 0 to size - 1, so a maximum of size leaves one empty slot after the last
        // point.
        mLineChart.getXAxis().setAxisMaximum(listX.size());
        // Zoom is relative to the current scale. A factor of 0 lets the chart's scale limits bring
        // it back to the minimum, so the zoom below does not stack on the one from the previous
        // load.
        mLineChart.zoom(0, 0, 0, 0);
        switch (query_date) {
            case MONTH:
            case WEEK:
                // Week and month aim at about eight dates per screen: 24 dates give a zoom of 3.
                // Fewer than eight dates give a factor below 1, which the chart's minimum scale
                // overrides.
                zoomValue = listX.size() / 8f;
                break;
            case YEAR:
                zoomValue = 1.2f;
                break;
        }
        mLineChart.zoom(zoomValue, 1, 0, 0);
        // Scrolls right to the newest dates. For 24 dates at zoom 3 the target is x 73, beyond the
        // axis maximum, so the view stops at the right edge.
        mLineChart.moveViewToX(listX.size() * zoomValue + 1);

        updateLimitLine();
        mLineChart.invalidate();
        // closeDialog runs only once the second type of this load has been shown.
        if (requestCount == 2) {
            closeDialog();
        }
    }

    /**
     * Labels are built per index of listX, so label i matches the entries at x i. MONTH gives
     * MM/dd from a yyyy-MM-dd date, WEEK gives a weekday name from the date at midnight, and YEAR
     * shows the date string unchanged.
     */
    private void initXAxisValue() {
        List<String> xLabels = new ArrayList<>();
        for (String date : listX) {
            switch (query_date) {
                case MONTH:
                    xLabels.add(DateUtil.formatDate(date, "yyyy-MM-dd", "MM/dd"));
                    break;
                case WEEK:
                    xLabels.add(DateUtil.dateToWeek(DateUtil.str2Date(date + " 00:00:00"), mContext));
                    break;
                case YEAR:
                    xLabels.add(date);
                    break;
            }
        }
        mLineChart.getXAxis().setValueFormatter(new StringAxisValueFormatter(xLabels));
        mLineChart.invalidate();
    }

    /**
     * TreeSet sorts by natural string order and removes duplicates; for yyyy-MM-dd strings that
     * order is chronological. A null element would throw.
     */
    public List<String> sortAndDupList(List<String> list) {
        TreeSet<String> treeSet = new TreeSet<String>(list);
        return new ArrayList<String>(treeSet);
    }

    /**
     * Builds one styled data set whose colours depend on the position code. FAT gets a solid line
     * with hollow circles and a fill down to the left axis minimum; other types get a dashed line,
     * solid circles and a transparent fill. The chart's vertical colour is set as a side effect,
     * so the last set built decides it.
     */
    public LineDataSet setDataSetProperty(ArrayList<Entry> values, String mBodyPosition, FatRecord.TYPE recordType) {
        List<ILineDataSet> sets = new ArrayList<>();
        LineDataSet set1 = new LineDataSet(values, recordType.name());
        set1.setDrawIcons(false);
        set1.setFillAlpha(130);
        // A code with no case here keeps LineDataSet's default colours and leaves the chart's
        // vertical colour as the previous set left it.
        switch (mBodyPosition) {
            case "0":
                set1.setColor(0xFFFDB70E); //腰部
                set1.setFillColor(getResources().getColor(R.color.waits_fill_color));
                mLineChart.setVerticalColor(0xFFFDB70E);//腰部靶心
                set1.setCircleColor(0xFFFDB70E);
                break;
            case "1":
                set1.setColor(0xFFFF3A89); //脸部
                set1.setFillColor(getResources().getColor(R.color.face_fill_color));
                mLineChart.setVerticalColor(0xFFFF3A89);//脸部靶心
                set1.setCircleColor(0xFFFF3A89);
                break;
            case "2":
                set1.setColor(0xFF424DDD); //手臂
                set1.setFillColor(getResources().getColor(R.color.arm_fill_color));
                mLineChart.setVerticalColor(0xFF424DDD);//手臂靶心
                set1.setCircleColor(0xFF424DDD);
                break;
            case "3":
                set1.setColor(0xFF7164B4); //腿部
                set1.setFillColor(0xFFDFD9FF);
                mLineChart.setVerticalColor(0xFF7164B4);//腿部靶心
                set1.setCircleColor(0xFF7164B4);
                break;
            case "4":
                set1.setColor(0xFF7164B4);
                set1.setFillColor(0xFFEEECFF);
                mLineChart.setVerticalColor(0xFF7164B4);
                set1.setCircleColor(0xFF7164B4);
                break;
            case "5":
                set1.setColor(0xFF40C9D3); //小腿
                set1.setFillColor(0xFFE7FCFC);
                mLineChart.setVerticalColor(0xFF40C9D3);//小腿靶心
                set1.setCircleColor(0xFF40C9D3);
                break;
            case "6":
                set1.setColor(0xFFFF3A89); //腹部
                set1.setFillColor(getResources().getColor(R.color.face_fill_color));
                mLineChart.setVerticalColor(0xFFFF3A89);//腹部靶心
                set1.setCircleColor(0xFFFF3A89);
                break;
            case "11":
            case "12":
                mLineChart.setVerticalColor(0xFFA0672E);
                set1.setColor(0xFFA0672E);
                set1.setFillColor(0xFFF8F4EE);
                set1.setCircleColor(0xFF40C9D3);
                break;
        }
        set1.setLineWidth(3f);
        // The circle radius is converted from 1.5dp to pixels so it scales with screen density.
        set1.setCircleRadius(DensityUtil.dip2px(mContext, 1.5f));
        set1.setDrawValues(false);
        set1.setDrawVerticalHighlightIndicator(false);
        set1.setDrawHorizontalHighlightIndicator(false);
        set1.setFormLineWidth(1f);
        set1.setFormSize(15.f);
        set1.setValueTextSize(9f);
        set1.setDrawFilled(true);
        // The fill ends at the left axis minimum, which initYLeftAxis sets to 0.
        set1.setFillFormatter(new IFillFormatter() {
            @Override
            public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                return mLineChart.getAxisLeft().getAxisMinimum();
            }
        });

        set1.setFormLineDashEffect(new DashPathEffect(new float[]{10f, 5f}, 0f));
        set1.setDrawCircles(true);
        if (recordType == FatRecord.TYPE.FAT) {
            set1.setDrawCircleHole(true);
        } else {
            set1.setDrawCircleHole(false);
            set1.enableDashedLine(10, 10, 1);
            set1.setFillAlpha(0);

        }
        if (query_date == FatCloudManager.QUERY_DATE.YEAR) {
            set1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        } else {
            set1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        }
        sets.add(set1);
        return set1;
    }

    /**
     * Reloads only when the current measure member differs from the one captured by the last
     * checkCurve. Objects.equals treats two null ids as equal.
     */
    public void setReshDate() {
        if (!Objects.equals(familyMemberId, FatConfigManager.getInstance().getCurMeasureMemberId())) {
            checkCurve();
        }
    }


    /**
     * Week and month share data (see query_date), so switching between them only relabels the
     * axis, while moving to or from year needs a new query. Clicking the active range returns
     * before any change.
     */
    @Override
    public void onClick(View v) {
        isZoomFirst = true;
        switch (v.getId()) {
            case R.id.week:
                if (query_date == FatCloudManager.QUERY_DATE.WEEK) return;
                if (query_date == FatCloudManager.QUERY_DATE.YEAR) {
                    query_date = FatCloudManager.QUERY_DATE.WEEK;
                    loadCurveData();
                } else {
                    query_date = FatCloudManager.QUERY_DATE.WEEK;
                    // Only the labels change here; the zoom stays as the last plot left it.
                    initXAxisValue();
                }
                mWeekTv.setBackgroundResource(R.drawable.curv_day_btn_select);
                mMonthTv.setBackgroundResource(R.drawable.curv_day_bg);
                mYearTv.setBackgroundResource(R.drawable.curv_day_bg);

                break;
            case R.id.month:
                if (query_date == FatCloudManager.QUERY_DATE.MONTH) return;
                if (query_date == FatCloudManager.QUERY_DATE.YEAR) {
                    query_date = FatCloudManager.QUERY_DATE.MONTH;
                    loadCurveData();
                } else {
                    query_date = FatCloudManager.QUERY_DATE.MONTH;
                    initXAxisValue();
                }
                mWeekTv.setBackgroundResource(R.drawable.curv_day_bg);
                mMonthTv.setBackgroundResource(R.drawable.curv_day_btn_select);
                mYearTv.setBackgroundResource(R.drawable.curv_day_bg);
                break;
            case R.id.year:
                if (query_date == FatCloudManager.QUERY_DATE.YEAR) return;
                query_date = FatCloudManager.QUERY_DATE.YEAR;
                loadCurveData();
                mWeekTv.setBackgroundResource(R.drawable.curv_day_bg);
                mMonthTv.setBackgroundResource(R.drawable.curv_day_bg);
                mYearTv.setBackgroundResource(R.drawable.curv_day_btn_select);

                break;
        }
        // setBackgroundResource can apply the drawable's padding to the view, so the padding is
        // reset to zero after every switch.
        initDayTvPadding();

    }

    private void initDayTvPadding() {
        mWeekTv.setPadding(0, 0, 0, 0);
        mYearTv.setPadding(0, 0, 0, 0);
        mMonthTv.setPadding(0, 0, 0, 0);
    }
}
