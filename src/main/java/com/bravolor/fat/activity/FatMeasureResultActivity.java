/*
 * Drives the screen that shows an ultrasound measurement from the connected device and turns it
 * into a thickness value, advice text and a saved record. Device messages arrive through
 * onMessage. While frames stream in, each frame is drawn, and once enough frames have been
 * counted, measureResult runs MeasureDepth on a worker thread and posts the outcome to mHandler.
 * showResult then updates the views on the main thread. The user can drag the measure line, and
 * that callback recomputes the value into mLastBitmapMsg. saveRecord writes that shared message to
 * a PNG and a FatRecord when the next measurement starts and when the screen is destroyed.
 */
package com.bravolor.fat.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravolor.fat.FatDetectorApp;
import com.bravolor.fat.MeasureDepth;
import com.bravolor.fat.R;
import com.bravolor.fat.common.Constant;
import com.bravolor.fat.dialog.CustomDialog;
import com.bravolor.fat.dialog.DialogManager;
import com.bravolor.fat.dialog.ShareDialog;
import com.bravolor.fat.entity.BitmapMsg;
import com.bravolor.fat.entity.DeviceMsg;
import com.bravolor.fat.entity.ShareData;
import com.bravolor.fat.fragment.MainCurveFragment;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.fat.manager.BravolorDeviceManager;
import com.bravolor.fat.utils.AnrWatchDog;
import com.bravolor.fat.utils.ArrayUtil;
import com.bravolor.fat.utils.BitmapUtil;
import com.bravolor.fat.utils.DateUtil;
import com.bravolor.fat.utils.DensityUtil;
import com.bravolor.fat.utils.FileIOUtils;
import com.bravolor.fat.utils.MetricInchUnitUtil;
import com.bravolor.fat.utils.NetUtil;
import com.bravolor.fat.utils.SPUtil;
import com.bravolor.fat.utils.StatusBarUtil;
import com.bravolor.fat.utils.SystemParamUtil;
import com.bravolor.fat.utils.ThreadUtils;
import com.bravolor.fat.utils.ToastUtil;
import com.bravolor.fat.widget.CustomVideoView;
import com.bravolor.fat.widget.FatStandardView;
import com.bravolor.fat.widget.FlashHelper;
import com.bravolor.fat.widget.MeasureDividingRuleView;
import com.bravolor.fat.widget.MeasureView;
import com.bravolor.fat.widget.PullUpDragLayout;
import com.bravolor.fat.widget.ResultRoundView;
import com.bravolor.sdk.common.RequestResultInterface;
import com.bravolor.sdk.entity.FatRecord;
import com.bravolor.sdk.entity.RespMsg;
import com.bravolor.sdk.entity.User;
import com.bravolor.sdk.manager.FatCloudManager;
import com.bravolor.sdk.manager.BravolorOssManager;
import org.xutils.common.util.LogUtil;

import java.util.Locale;
import java.util.Random;

public class FatMeasureResultActivity extends BaseActivity implements BravolorDeviceManager.DeviceInterface{
    private static final int DELAY = 1;
    private static final String TAG = "MuscleMeasureResultActivity";
    /**
     * Handler codes. MEASURE_RESULT carries a preliminary value of at most 1 (including negative
     * error codes) and MEASURE_RESULT_END a value already converted from pixels; both put the
     * BitmapMsg in obj.
     */
    private static final int MEASURE_RESULT = 2;
    private static final int MEASURE_RESULT_END = 3;
    private static final int CLOSE_OPERATION_TIP = 4;
    private static final int CLOSE_FLASH_VIEW = 5;
    private static final int START_FLASH_VIEW = 6;
    private ImageView mIvImage;
    private RelativeLayout measureRoot;
    private ShareData shareData;
    private TextView mTvValue;
    private ImageView mIvClose;
    private TextView mTvError;
    private TextView mTvBottomTitle;
    private TextView mTvSuggest;
    private TextView mTvUpTitle;
    private int count = 0;
    private TextView mTvOperation;
    private RelativeLayout mShowOperationRl;
    /**
     * False until the first evaluation of a session has run. After that, the next evaluation needs
     * only 81 counted frames instead of 150.
     */
    private boolean isAgainMeasure = false;
    private boolean isShow = false;
    /**
     * Holds the latest result shown or adjusted by the user. saveRecord reads it, and setting its
     * thickness to -3 makes later saveRecord calls skip it, because they return on any value of 0
     * or less.
     */
    private BitmapMsg mLastBitmapMsg = new BitmapMsg();
    private FatStandardView mFatThinessView;
    private TextView fatStandardTip;
    User user = null;
    protected ResultRoundView mRoundView;
    private TextView maxValueTv;
    private TextView minValueTv;
    private LinearLayout mSuggestLinearLayout;
    private PullUpDragLayout mPullUpDragLayout;
    private MeasureView mMeasureView;
    private MeasureDividingRuleView measureDividingRuleView;
    /**
     * Counts consecutive results of 1 or less. showOperationTip uses it to decide when to pop up a
     * hint, and a good reading, START or END resets it to 0.
     */
    private int measureFailCount = 0;
    /** What this screen measures and records; MuscleMeasureResultActivity sets MUSCLE. */
    protected FatRecord.TYPE mRecordType = FatRecord.TYPE.FAT;
    /**
     * String resource for the measured quantity's name. It is inserted into the comparison caption
     * and into the value label built by getSpannableStringFatValue.
     */
    protected int mRecordTypeName = R.string.fat;
    /**
     * Runs on the main thread. It receives results posted by the measureResult worker and the
     * delayed tip and flash commands, so every view change from these codes happens on the UI
     * thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MEASURE_RESULT) {
                showResult(((BitmapMsg) msg.obj), false);
            } else if (msg.what == MEASURE_RESULT_END) {
                showResult((BitmapMsg) msg.obj, true);
            } else if (msg.what == CLOSE_OPERATION_TIP) {
                mShowOperationRl.setVisibility(View.GONE);
            } else if (msg.what == CLOSE_FLASH_VIEW) {
                mMeasureView.setShowUltrasoundImg(true);
                FlashHelper.stopFlick(mMeasureView);
            } else if (msg.what == START_FLASH_VIEW) {
                FlashHelper.startFlick(mMeasureView);
            }
        }
    };
    AnrWatchDog anrWatchDog;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_measure_result;
    }

    /**
     * Receives both the preliminary and the final result. The tip and advice logic runs first for
     * every value, then the negative codes -1 to -4 pick a text. Only when isShowRealValue is true
     * do the gauges, image, ruler and saved-value checks update.
     */
    private void showResult(BitmapMsg msg, boolean isShowRealValue) {
        mLastBitmapMsg = msg;
        float fatThickness = msg.getFatThickness();
        Log.i(TAG, "=============showResult=fatthickness" + fatThickness);
        showOperationTip(fatThickness);
        showSuggest(fatThickness);
        mTvValue.setVisibility(View.GONE);
        // A negative value is an error code rather than a thickness, so the min/max labels are
        // hidden and only the status text stays visible.
        if (fatThickness < 0) {
            mTvValue.setVisibility(View.VISIBLE);
            maxValueTv.setVisibility(View.GONE);
            minValueTv.setVisibility(View.GONE);
        } else {
            maxValueTv.setVisibility(View.VISIBLE);
            minValueTv.setVisibility(View.VISIBLE);
        }
        if (fatThickness == -1) {
            mTvValue.setText("");
        } else if (fatThickness == -2) {
            mTvValue.setText(getString(R.string.app_measure_resule_error2));
        } else if (fatThickness == -3) {
            mTvValue.setText(getString(R.string.app_measure_resule_error3));
        } else if (fatThickness == -4) {
            mTvValue.setText(getString(R.string.app_measure_resule_error4));
        } else if (isShowRealValue) {
            mRoundView.setFatness(fatThickness);
            mFatThinessView.setCurFatValue(fatThickness);
            float algoDepth = FatConfigManager.getInstance().getAlgoDepth();
            // Converts the pixel extremes to a length with the same ratio used for the thickness.
            // For example, a max of 120 pixels with algoDepth 40 and sBitmapHight 400 gives 12.
            maxValueTv.setText(getString(R.string.max_value_lable, MetricInchUnitUtil.getUnitStr(msg.getMaxValue() * algoDepth / BitmapUtil.sBitmapHight)));
            minValueTv.setText(getString(R.string.min_value_lable, MetricInchUnitUtil.getUnitStr(msg.getMinValue() * algoDepth / BitmapUtil.sBitmapHight)));
            mTvError.setText("");
            mTvValue.setVisibility(View.VISIBLE);
            mTvValue.setText(getSpannableStringFatValue(""));
            mMeasureView.setDepth(FatConfigManager.getInstance().getCurDeviceDepth(), BravolorDeviceManager.getInstance().getOcxo(), BitmapUtil.sBitmapHight);
            measureDividingRuleView.setOcxo(BravolorDeviceManager.getInstance().getOcxo(), BitmapUtil.sBitmapHight);
            mMeasureView.setPosition(fatThickness);
            // Starts the measure view flicking one second after the final value is drawn.
            mHandler.sendEmptyMessageDelayed(START_FLASH_VIEW, 1000);
            measureDividingRuleView.setInit(mIvImage.getWidth(), mIvImage.getHeight(), FatConfigManager.getInstance().getCurDeviceDepth());
            mIvImage.setImageBitmap(msg.getBitmap());
            // The comparison with history is skipped for a zero result and in Fangke mode. It asks
            // FatCloudManager for the local average of this user, body position, member and record
            // type over 10 entries.
            if (fatThickness != 0.0F && !FatConfigManager.getInstance().isFangkeMode()) {
                float localAvgValue = FatCloudManager.getInstance().queryLocalAvgValue(
                        FatConfigManager.getInstance().getCurLoginUser().getUserId(), FatConfigManager.getInstance().getCurBodyPositionIndex() + "",
                        FatConfigManager.getInstance().getCurMeasureMemberId(), mRecordType.value(), 10);
                // warn when the result is far from the recent local average
                if ((fatThickness > localAvgValue + 5 || fatThickness < localAvgValue - 5) && localAvgValue > 0) {
                    // For example, with a local average of 12, a result of 18 is outside 7..17 and
                    // triggers the dialog. An average of 0 or less never warns.
                    warningDialog(fatThickness, msg);
                }
            }
            // The guide video dialog is shown only the first time a final result arrives, because
            // of the preference flag it checks.
            showOpenMeasureLineDialog();
        }
    }

    /**
     * Bails out on a finishing activity, since showing a dialog there would fail. The clickable
     * part of the message opens TeachingActivity with a locale-dependent web_id and closes the
     * dialog.
     */
    private void warningDialog(float fatThickness, BitmapMsg msg) {
        if (isFinishing()) {
            return;
        }
        SpannableString spannableString = new SpannableString(getString(R.string.measure_warning_content));
        DialogManager dialogManager = new DialogManager(FatMeasureResultActivity.this, getString(R.string.measure_warning_tip),
                spannableString, getString(R.string.save), getString(R.string.ignore));
        // The span runs from the second newline of the first blank line to the end of the text. If
        // the text has no "\n\n", indexOf returns -1 and the whole message becomes clickable.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(FatMeasureResultActivity.this, TeachingActivity.class);
                String country = Locale.getDefault().getCountry();
                String language = Locale.getDefault().getLanguage();
                // web_id defaults to 65. Chinese with country CN overrides it with 64, and any
                // other Chinese locale with 66.
                intent.putExtra("web_id", 65);
                if ("zh".equalsIgnoreCase(language)) {
                    if ("CN".equalsIgnoreCase(country)) {
                        intent.putExtra("web_id", 64);
                    } else {
                        intent.putExtra("web_id", 66);
                    }
                }
                startActivity(intent);
                dialogManager.dismissDialog();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.grey));
                ds.setTextSize(DensityUtil.dip2px(FatMeasureResultActivity.this, 13));
            }
        }, spannableString.toString().indexOf("\n\n") + 1, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        dialogManager.setVerticalScreen(true);
        dialogManager.setOnDiaLogListener(new DialogManager.OnDialogListener() {
            @Override
            public void dialogBtnLeftListener(View v, DialogInterface dialog, int which) {
                // Besides dismissing, the left button marks the result with -3. saveRecord then
                // skips it, so this outlier is never stored.
                dialog.dismiss();
                mLastBitmapMsg.setFatThickness(-3);
            }

            @Override
            public void dialogBtnRightOrSingleListener(View v, DialogInterface dialog, int which) {

            }
        });
        dialogManager.showDialog();
    }

    /**
     * A null message is ignored. Otherwise the depth algorithm runs off the UI thread and the
     * outcome goes back through mHandler. The only caller in this file passes false, so the final
     * branch is reached only when the detected value exceeds 1.
     */
    private void measureResult(BitmapMsg msg, boolean isShowRealValue) {
        Log.i(TAG, "=============measureResult=start");
        if (msg == null) {
            return;
        }
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                float thickness;
                float fatthickness1;
                Message message = new Message();
                Bitmap bitmap = BitmapUtil.getImageOneDimensional();
                Bitmap resultBitmap = BitmapUtil.getImageOneDimensional();
                // ParaSet is called before DrawBitmap so the algorithm uses the current device
                // depth and ocxo for this frame.
                MeasureDepth.ParaSet(FatConfigManager.getInstance().getCurDeviceDepth(), BravolorDeviceManager.getInstance().getOcxo());
                // drawResult[0] is the detected thickness in pixels. The whole array is averaged
                // below for the measure line.
                int[] drawResult = MeasureDepth.DrawBitmap(bitmap, BitmapUtil.bytePx, FatConfigManager.getInstance().getCurBodyPositionIndex());
                float algoDepth = FatConfigManager.getInstance().getAlgoDepth(BravolorDeviceManager.getInstance().getOcxo());
                fatthickness1 = drawResult[0];
                message.obj = msg;
                Log.i(TAG, "======measureResult===end run: fatthickness1:" + fatthickness1 + " frame=" + BitmapUtil.frame);
                // A preliminary result of 1 pixel or less, including negative codes, is posted
                // unchanged. Anything larger ends the measurement.
                if (!isShowRealValue && !(fatthickness1 > 1)) {
                    msg.setFatThickness(fatthickness1);
                    message.what = MEASURE_RESULT;
                } else {
                    int[] avgArray = ArrayUtil.getAvgArray(drawResult);
                    // Pixel-to-length conversion. For example, 100 pixels with algoDepth 40 and
                    // sBitmapHight 400 gives 10. saveRecord later stores this number with an "mm"
                    // suffix.
                    thickness = fatthickness1 * algoDepth / BitmapUtil.sBitmapHight;
                    // Resets the shared frame counter and tells the device manager the measurement
                    // has ended, so the RUN frame threshold starts again from zero.
                    BitmapUtil.frame = 0;
                    BravolorDeviceManager.getInstance().setEnd(true);
                    msg.setBitmap(resultBitmap);
                    msg.setFatThickness(thickness);
                    msg.setArray(avgArray);
                    mMeasureView.setArray(avgArray, mRecordType);
                    message.what = MEASURE_RESULT_END;
                }
                mHandler.sendMessage(message);
            }
        });
    }

    @Override
    protected void initGetData() {
        // Binds the views, wires the listeners, registers this activity for device callbacks and
        // starts the ANR watchdog. Views looked up through mPullUpDragLayout live inside the
        // draggable panel.
        measureFailCount = 0;
        StatusBarUtil.setColor((Activity) mContext, Color.WHITE, 5);
        StatusBarUtil.StatusBarLightMode(this);
        // Keeps the screen on while the result screen is shown during scanning.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mSuggestLinearLayout = findViewById(R.id.suggest_lin);
        mShowOperationRl = findViewById(R.id.show_operation_rl);
        mTvOperation = findViewById(R.id.operation_tip);
        mPullUpDragLayout = findViewById(R.id.pull_up_drag_layout);
        mIvImage = mPullUpDragLayout.findViewById(R.id.iv_image);
        mMeasureView = mPullUpDragLayout.findViewById(R.id.view_measure);
        mTvValue = mPullUpDragLayout.findViewById(R.id.tv_value);
        mRoundView = mPullUpDragLayout.findViewById(R.id.rv);
        maxValueTv = mPullUpDragLayout.findViewById(R.id.max_tv);
        minValueTv = mPullUpDragLayout.findViewById(R.id.min_tv);
        mFatThinessView = mPullUpDragLayout.findViewById(R.id.fat_thiness);
        measureDividingRuleView = mPullUpDragLayout.findViewById(R.id.view_dividing_rule);
        measureDividingRuleView.setOcxo(BravolorDeviceManager.getInstance().getOcxo(), BitmapUtil.sBitmapHight);
        mIvClose = findViewById(R.id.iv_close);
        mTvError = findViewById(R.id.tv_error);
        mTvBottomTitle = findViewById(R.id.bottom_title);
        mTvSuggest = findViewById(R.id.show_suggest);
        fatStandardTip = findViewById(R.id.comparison);
        // The caption combines the record type name with boy or girl, taken from the configured
        // gender.
        fatStandardTip.setText(getString(R.string.app_measure_resule_bottom_comparison, getString(mRecordTypeName), getString(FatConfigManager.getInstance().isBoy() ? R.string.boy : R.string.girl)));
        mTvValue.setText(getSpannableStringFatValue("0cm"));
        mIvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMeasureView.setPosition(0);
                mIvImage.setImageBitmap(BitmapUtil.getImageOneDimensional());
                finish();
            }
        });
        findViewById(R.id.tip_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHandler.removeMessages(CLOSE_OPERATION_TIP);
                mShowOperationRl.setVisibility(View.GONE);
            }
        });
        measureRoot = findViewById(R.id.measure_root);
        findViewById(R.id.share_measure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareData = new ShareData();
                String imagePath = BitmapUtil.screenShots(measureRoot);
                if (imagePath == null) {
                    return;
                }
                shareData.ShareType = ShareData.SHARETYPE.image;
                shareData.imagePath = imagePath;
                shareData.imageUrl = imagePath;
                ShareDialog dialog = new ShareDialog(mContext, R.style.Dialog);
                dialog.setShareData(shareData);
                dialog.show();
            }
        });
        ImageView position = findViewById(R.id.body_position);
        position.setImageResource(FatConfigManager.getInstance().getCurBodyParts().getIconNormal());
        BravolorDeviceManager.getInstance().registerDeviceInterface(this);
        LogUtil.i("initGetData: " + isShow);

        // The value text stays invisible until a result or a connection event makes it visible.
        mTvValue.setVisibility(View.INVISIBLE);
        mPullUpDragLayout.setScrollChageListener(new PullUpDragLayout.OnScrollChageListener() {
            @Override
            public void onScrollChange(float rate) {
                Log.i(TAG, "onViewReleased:===rate=" + rate);
            }
        });
        mPullUpDragLayout.setOnStateListener(new PullUpDragLayout.OnStateListener() {
            @Override
            public void open() {
                Log.i(TAG, "onViewReleased:===open=");

            }

            @Override
            public void close() {
                Log.i(TAG, "onViewReleased:===close=");

            }
        });
        // If the main thread is blocked for 30 seconds, the stack trace is written to a time-named
        // .txt file under the app's anr directory. The debugger is ignored so breakpoints do not
        // trigger it.
        anrWatchDog = new AnrWatchDog.Builder().timeout(30 * 1000).ignoreDebugger(true).anrListener(new AnrWatchDog.AnrListener() {
            @Override
            public void onAnrHappened(String anrStack) {
                String filePath = Constant.APP_DIR_PATH + "/anr/" + DateUtil.getDate2String(System.currentTimeMillis(),
                        "MM_dd_HH_mm_ss") + ".txt";
                FileIOUtils.writeFileFromString(filePath, anrStack);

            }
        }).build();
        anrWatchDog.start();
        // At this point the image view may not be laid out yet, so the width and height passed
        // here can be 0. START and showResult call setInit again.
        measureDividingRuleView.setInit(mIvImage.getWidth(), mIvImage.getHeight(), FatConfigManager.getInstance().getCurDeviceDepth());
        MeasureDepth.ParaSet(FatConfigManager.getInstance().getCurDeviceDepth(), BravolorDeviceManager.getInstance().getOcxo());
        // For body positions 1, 11 and 12 the standard comparison view and its caption are hidden.
        // showSuggest hides the advice block for the same positions.
        if (FatConfigManager.getInstance().getCurBodyPositionIndex() == 1 || FatConfigManager.getInstance().getCurBodyPositionIndex() == 12 ||
            FatConfigManager.getInstance().getCurBodyPositionIndex() == 11) {
            mFatThinessView.setVisibility(View.GONE);
            findViewById(R.id.comparison).setVisibility(View.GONE);
        }
        user = FatConfigManager.getInstance().getCurLoginUser();
        mIvImage.setImageBitmap(BitmapUtil.getImageOneDimensional());
        // Called when the user moves the measure line. It recomputes the value from the new pixel
        // array with the same ratio as measureResult. For example, {90, 100, 110} averages to 100
        // pixels, and with algoDepth 40 and sBitmapHight 400 that gives 10.
        mMeasureView.setMeasureCallBack(new MeasureView.MeasureCallBack() {
            @Override
            public void onMeasureChange(int[] arrays) {
                if (arrays == null) {
                    return;
                }
                float algoDepth = FatConfigManager.getInstance().getAlgoDepth(BravolorDeviceManager.getInstance().getOcxo());
                float avgArrayValue = ArrayUtil.avgValue(arrays) * algoDepth / BitmapUtil.sBitmapHight;
                showOperationTip(avgArrayValue);
                showSuggest(avgArrayValue);
                mRoundView.setFatness(avgArrayValue);
                mFatThinessView.setCurFatValue(avgArrayValue);
                float algoDepth1 = FatConfigManager.getInstance().getAlgoDepth(BravolorDeviceManager.getInstance().getOcxo());
                maxValueTv.setText(getString(R.string.max_value_lable, MetricInchUnitUtil.getUnitStr(ArrayUtil.getMaxValue(arrays) * algoDepth1 / BitmapUtil.sBitmapHight)));
                minValueTv.setText(getString(R.string.min_value_lable, MetricInchUnitUtil.getUnitStr(ArrayUtil.getMinValue(arrays) * algoDepth1 / BitmapUtil.sBitmapHight)));
                mTvError.setText("");
                mTvValue.setVisibility(View.VISIBLE);
                mTvValue.setText(getSpannableStringFatValue(""));
                // Writing the adjusted array and value into mLastBitmapMsg means the next
                // saveRecord stores the user's corrected reading.
                mLastBitmapMsg.setArray(arrays);
                mLastBitmapMsg.setFatThickness(avgArrayValue);
            }
        });

    }

    @Override
    public void onConnected() {
        mTvValue.setText("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sets the global measuring flag that onDestroy clears again.
        FatDetectorApp.isMeasure = true;
        Log.i(TAG, "onResume: " + (null == mHandler));
    }

    CustomVideoView customVideoView = null;

    @Override
    protected void onRestart() {
        super.onRestart();
        // Restarts the guide video that onStop stopped, if the guide dialog was created.
        if (customVideoView != null && !customVideoView.isPlaying()) {
            customVideoView.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (customVideoView != null && customVideoView.isPlaying()) {
            customVideoView.stopPlayback();
        }
    }

    /**
     * A value of 1 or less counts as a failed reading. At a count of 3 (the fourth consecutive
     * failure) a hint is shown and hidden after 4 seconds. At a count of 18 a second hint is shown
     * with no timer, so it stays until tip_close is tapped or a good reading hides it.
     */
    private void showOperationTip(float fatThickness) {
        if (fatThickness <= 1) {
            if (measureFailCount == 18) {
                mTvOperation.setText(R.string.operation_suggest_tip2);
            } else if (measureFailCount == 3) {
                if (fatThickness == -4) {
                    mTvOperation.setText(R.string.operation_suggest_tip4);
                } else if (fatThickness == -2 || fatThickness == -3 || fatThickness <= 1) {
                    boolean showFirstTip = new Random().nextInt(2) == 1;
                    if (showFirstTip) {
                        mTvOperation.setText(R.string.operation_suggest_tip1);
                    } else {
                        mTvOperation.setText(R.string.operation_suggest_tip3);
                    }
                }
            }
            if (measureFailCount == 3 || measureFailCount == 18) {
                mHandler.removeMessages(CLOSE_OPERATION_TIP);
                mShowOperationRl.setVisibility(View.VISIBLE);
                if (measureFailCount == 3) {
                    mHandler.sendEmptyMessageDelayed(CLOSE_OPERATION_TIP, 4000);
                }
            }
            measureFailCount++;
        } else {
            // A good reading resets the failure streak and schedules the hint to close in 2
            // seconds, replacing any pending close.
            measureFailCount = 0;
            mHandler.removeMessages(CLOSE_OPERATION_TIP);
            mHandler.sendEmptyMessageDelayed(CLOSE_OPERATION_TIP, 2000);
        }
    }

    /**
     * Values below 1 hide the advice. Otherwise the value is rounded and placed in the first level
     * band whose threshold it is below, and the matching entry of leve_standard_suggest_str is
     * shown. That array must have at least as many entries as getLeveArray.
     */
    private void showSuggest(float fatThickness) {
        if (fatThickness < 1) {
            mSuggestLinearLayout.setVisibility(View.GONE);
            return;
        }
        mSuggestLinearLayout.setVisibility(View.VISIBLE);
        // For body positions 1, 11 and 12 the advice block is hidden, but the text below is still
        // computed and set.
        if (FatConfigManager.getInstance().getCurBodyPositionIndex() == 1 || FatConfigManager.getInstance().getCurBodyPositionIndex() == 12 ||
            FatConfigManager.getInstance().getCurBodyPositionIndex() == 11) {
            mSuggestLinearLayout.setVisibility(View.GONE);
        }
        float fatness = Math.round(fatThickness);
        int[] leveArray = FatConfigManager.getInstance().getCurBodyParts().getLeveArray();
        int size = leveArray.length - 1;
        // For example, with levels {5, 10, 20}, 12.4 rounds to 12 and lands in index 2, and 25
        // matches no threshold and keeps the last index, 2.
        for (int i = 0; i < leveArray.length; i++) {
            if (fatness < leveArray[i]) {
                size = i;
                break;
            }
        }
        TypedArray array = getResources().obtainTypedArray(R.array.leve_standard_suggest_str);
        int[] standardResIds = new int[array.length()];
        for (int i = 0; i < standardResIds.length; i++) {
            standardResIds[i] = array.getResourceId(i, 0);
        }
        mTvSuggest.setText(standardResIds[size]);
        mTvSuggest.setVisibility(View.VISIBLE);
    }

    /**
     * Shows one entry picked at random from a string-array resource.
     */
    private void setTvSuggest(int resId) {
        Random rand = new Random();
        String[] str = getResources().getStringArray(resId);
        String s = str[rand.nextInt(str.length)];
        mTvSuggest.setText(s);
        mTvSuggest.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause: ");
        if (mHandler != null) {
            // Only messages with code DELAY are dropped. Tip and flash messages already queued
            // still fire.
            mHandler.removeMessages(DELAY);
        }
    }

    @Override
    public void onMessage(DeviceMsg message) {
        switch (message.getMsgId()) {
            case BravolorDeviceManager.MSG_IMAGE:
                BitmapMsg msg = (BitmapMsg) message;
                switch (msg.getState()) {
                    case END:
                        Log.i(TAG, "============ ");
                        // END resets the frame counter and streaks and stops the round view
                        // animation. A visible hint is closed after 3 seconds.
                        BitmapUtil.frame = 0;
                        isAgainMeasure = false;
                        measureFailCount = 0;
                        mRoundView.stopMeasure();
                        if (mShowOperationRl.getVisibility() == View.VISIBLE) {
                            mHandler.sendEmptyMessageDelayed(CLOSE_OPERATION_TIP, 3000);
                        }
                        System.gc();
                        break;
                    case RUN:
                        mIvImage.setImageBitmap(msg.getBitmap());
                        // The first evaluation waits for BitmapUtil.frame to reach 150. Once
                        // isAgainMeasure is set, a count above 80 triggers the next one. The
                        // counter is zeroed here so counting restarts.
                        if (BitmapUtil.frame >= 150 || (BitmapUtil.frame > 80 && isAgainMeasure == true)) {
                            Log.i(TAG, "frame=======================: " + BitmapUtil.frame);
                            isAgainMeasure = true;
                            BitmapUtil.frame = 0;
                            measureResult(msg, false);
                        }
                        break;
                    case START:
                        // The previous result is saved before anything is reset, so starting a new
                        // scan stores the last one, unless it was already marked -3.
                        saveRecord();
                        measureFailCount = 0;
                        LogUtil.i("frame======================start=: ");
                        mFatThinessView.setCurFatValue(-1);
                        BitmapUtil.frame = 0;
                        isAgainMeasure = false;
                        mTvValue.setVisibility(View.INVISIBLE);
                        maxValueTv.setVisibility(View.GONE);
                        minValueTv.setVisibility(View.GONE);
                        mMeasureView.setPosition(0);
                        mMeasureView.setArray(null, mRecordType);
                        mRoundView.startMeasure();
                        measureDividingRuleView.setInit(mIvImage.getWidth(), mIvImage.getHeight(), FatConfigManager.getInstance().getCurDeviceDepth());
                        mHandler.removeMessages(CLOSE_FLASH_VIEW);
                        break;
                    default:
                        break;
                }
                break;
            case BravolorDeviceManager.MSG_SET_REGISTER:
                ToastUtil.showToast(this, getString(R.string.app_common_setting_success), Toast.LENGTH_LONG);
                break;
            default:
                break;
        }
    }

    /**
     * Skips values of 0 or less (error codes and already-saved results) and Fangke mode. The file
     * and the record are then built on a worker thread. MainCurveFragment.isReLoadData is set
     * first so the curve screen reloads its data.
     */
    private void saveRecord() {
        if (mLastBitmapMsg.getFatThickness() <= 0) {
            return;
        }
        if (FatConfigManager.getInstance().isFangkeMode()) {
            return;
        }
        MainCurveFragment.isReLoadData = true;
        // The worker stores and marks the result current now, even when the next one has arrived.
        final BitmapMsg mLastBitmapMsg = this.mLastBitmapMsg;
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                String path = Constant.APP_DIR_PATH + "/data/";
                // The file name joins the time, the body position and the value, for example
                // "<time>_3_mm_12.5.png" for position 3 and 12.5.
                String fileName = DateUtil.getDate2String(System.currentTimeMillis(), "MM_dd_HH_mm_ss") +
                    "_" + FatConfigManager.getInstance().getCurBodyPositionIndex() + "_mm_" +
                    mLastBitmapMsg.getFatThickness() + ".png";
                // A failure to write the image is only printed, and the record is still built with
                // that path.
                try {
                    BitmapUtil.saveBitmap(mLastBitmapMsg.getBitmap(), path, fileName);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Without a logged-in user nothing is recorded, though the image file may already
                // exist.
                User curLoginUser = FatConfigManager.getInstance().getCurLoginUser();
                if (curLoginUser == null) {
                    return;
                }
                FatRecord fatRecord = new FatRecord();
                fatRecord.setRecordType(mRecordType.value());
                fatRecord.setDepth(FatConfigManager.getInstance().getCurDeviceDepth());
                fatRecord.setRecordValue(mLastBitmapMsg.getFatThickness() + "mm");
                fatRecord.setUserId(curLoginUser.getUserId());
                fatRecord.setOcxo(BravolorDeviceManager.getInstance().getOcxo());
                fatRecord.setBitmapHight(BitmapUtil.sBitmapHight);
                fatRecord.setTransType(mLastBitmapMsg.getProtocolType().name());
                fatRecord.setPkgName(SystemParamUtil.getPackageName(mContext));
                // The sn field joins the device version and flash id as "V:<version>_ID:<flash
                // id>".
                fatRecord.setSn("V:" + BravolorDeviceManager.getInstance().getDeviceVersion() + "_ID:" + BravolorDeviceManager.getInstance().getFlashId());
                fatRecord.setBodyPosition(FatConfigManager.getInstance().getCurBodyPositionIndex() + "");
                fatRecord.setRecordDate(DateUtil.getDate2String(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
                fatRecord.setIntArrayAvg(mLastBitmapMsg.getArray());
                if (FatConfigManager.getInstance().getCurMeasureMember() != null) {
                    fatRecord.setFamilyId(FatConfigManager.getInstance().getCurMeasureMember().getId());
                }
                String url = null;
                // Uploading the image is tried only when a network is available and automatic
                // cloud sync is enabled. A null url means the upload was not attempted or returned
                // nothing.
                if (NetUtil.isNetworks(mContext) && Constant.isSupportAutoSynCloud) {
                    url = BravolorOssManager.getInstance().addFile("Fat/",
                        BitmapUtil.bitmapToBytes(mLastBitmapMsg.getBitmap()));
                }
                fatRecord.setRecordImage(path + fileName);
                // In both branches the record is added locally and the message is marked -3, so a
                // later saveRecord for the same result returns early.
                if (url == null) {
                    fatRecord.setLocalCache(true);
                    FatCloudManager.getInstance().addLocalFatRecord(fatRecord);
                    mLastBitmapMsg.setFatThickness(-3);
                } else {
                    fatRecord.setLocalCache(false);
                    FatCloudManager.getInstance().addLocalFatRecord(fatRecord);
                    mLastBitmapMsg.setFatThickness(-3);
                    // The remote copy points at the uploaded url. This is set after
                    // addLocalFatRecord, so the local call receives the record while it still
                    // holds the file path.
                    fatRecord.setRecordImage(url);
                    FatCloudManager.getInstance().addFatRecord(fatRecord, new RequestResultInterface() {
                        @Override
                        public void onSuccess(RespMsg respMsg) {
                            if (respMsg.getErrorcode() != 0 && respMsg.getErrorcode() != -1) {
                                respMsg.getErrorcode();
                            }
                        }

                        @Override
                        public void onFailure(String msg) {

                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregisters from device callbacks, stops the watchdog, resets BitmapUtil's list and
        // clears the measuring flag. It then saves any result the user never followed with a new
        // START.
        super.onDestroy();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        BravolorDeviceManager.getInstance().unregisterDeviceInterface(this);
        anrWatchDog.interrupt();
        BitmapUtil.initList();
        FatDetectorApp.isMeasure = false;
        saveRecord();
    }


    @Override
    public void onDisconnected(int errorCode, String reason) {
        // A disconnect replaces the value text with a notice and makes it visible even while it
        // was hidden.
        mTvValue.setVisibility(View.VISIBLE);
        mTvValue.setText(R.string.app_measure_resule_device_disconnect);
    }

    /**
     * Builds the large value label with suggestValue appended and styled at 24dp in the accent
     * color. Body position 1 uses a fixed tip text. All other positions use the body part name
     * followed by the localized label for the record type.
     */
    private SpannableString getSpannableStringFatValue(String suggestValue) {
        if (FatConfigManager.getInstance().getCurBodyPositionIndex() == 1) {
            String tip = getString(R.string.face_result_tip_1);
            SpannableString spannableString = new SpannableString(tip + suggestValue);
            // Both spans cover exactly the appended suggestValue. With an empty suggestValue, as
            // passed by most callers, the ranges are empty.
            spannableString.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.app_login_protocol_and_privacy)),
                tip.length(), tip.length() + suggestValue.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {

                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.app_login_protocol_and_privacy));
                    ds.setTextSize(DensityUtil.dip2px(mContext, 24));
                    ds.setUnderlineText(false);
                }
            }, tip.length(), tip.length() + suggestValue.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return spannableString;
        }
        String bodyPartsString = FatConfigManager.getInstance().getCurBodyParts().getName();
        String value = bodyPartsString + " " + mContext.getString(R.string.app_measure_fat_thickness_value, getString(mRecordTypeName));
        SpannableString spannableString = new SpannableString(value + suggestValue);
        // Both color spans cover the body part name, which starts the label.
        spannableString.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.app_measure_result_content)),
            0, bodyPartsString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color
            .app_login_protocol_and_privacy)), 0, bodyPartsString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The ClickableSpan's onClick does nothing. It is used through updateDrawState to restyle
        // the appended value: no underline, accent color, 24dp.
        spannableString.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {

            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.app_login_protocol_and_privacy));
                ds.setTextSize(DensityUtil.dip2px(mContext, 24));
                ds.setUnderlineText(false);
            }
        }, value.length(), value.length() + suggestValue.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }


    CustomDialog showOpenMeasureLineDialog;

    /**
     * Shows a one-time guide dialog with a looping video. The preference is cleared before the
     * dialog is built, so it never appears again, even if showing fails.
     */
    private void showOpenMeasureLineDialog() {
        boolean is_first_use = SPUtil.getBoolean(this, "is_first_open_measure_line_guide", true);
        if (!is_first_use) {
            return;
        }
        SPUtil.saveBoolean(this, "is_first_open_measure_line_guide", false);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        showOpenMeasureLineDialog = new CustomDialog(mContext, R.style.Dialog);
        View view = inflater.inflate(R.layout.show_line_guide_dialog, null);
        showOpenMeasureLineDialog.addContentView(
                view,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOpenMeasureLineDialog.dismiss();
            }
        });
        customVideoView = view.findViewById(R.id.video_view);
        customVideoView.start();
        // Loops the video once prepared and scales it to fill the view with cropping.
        customVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
                mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            }
        });
        customVideoView.setZOrderOnTop(true);

        // The video is loaded from the app's own raw resource through an android.resource URI
        // built from the package name.
        customVideoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.show_open_measure_line_guide));
        // The dialog can be closed only through its close button, because outside touches and back
        // are disabled.
        showOpenMeasureLineDialog.setCanceledOnTouchOutside(false);
        showOpenMeasureLineDialog.setCancelable(false);
        // The window is sized to 360dp wide and offset 10dp vertically, with both values converted
        // to pixels by xUtils' DensityUtil.
        WindowManager.LayoutParams params = showOpenMeasureLineDialog.getWindow().getAttributes();
        params.y = org.xutils.common.util.DensityUtil.dip2px(10f);
        params.width = org.xutils.common.util.DensityUtil.dip2px(360f);
        showOpenMeasureLineDialog.getWindow().setAttributes(params);
        showOpenMeasureLineDialog.show();

    }
}
