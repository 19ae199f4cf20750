/*
 * Runs a live measuring screen: a Handler loop polls the latest device frame every 15 ms and shows
 * it. Once a shared frame counter reaches its threshold, it computes a fat thickness on a worker
 * thread and posts the result back to the UI. Results drive the value text, the suggestion panel
 * and the failure tips. A result above 1 ends the round, places the marker on the image and saves
 * the record locally and, when online, to the cloud. Device START/END callbacks reset the counters
 * between rounds, and onResume, onPause and onDestroy start and stop the polling loop.
 */
package com.bravolor.fat.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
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
import com.bravolor.fat.dialog.ShareDialog;
import com.bravolor.fat.entity.BitmapMsg;
import com.bravolor.fat.entity.DeviceMsg;
import com.bravolor.fat.entity.ShareData;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.fat.manager.BravolorDeviceManager;
import com.bravolor.fat.utils.AnrWatchDog;
import com.bravolor.fat.utils.BitmapUtil;
import com.bravolor.fat.utils.DateUtil;
import com.bravolor.fat.utils.DensityUtil;
import com.bravolor.fat.utils.FileIOUtils;
import com.bravolor.fat.utils.NetUtil;
import com.bravolor.fat.utils.SPUtil;
import com.bravolor.fat.utils.StatusBarUtil;
import com.bravolor.fat.utils.ThreadUtils;
import com.bravolor.fat.utils.ToastUtil;
import com.bravolor.fat.widget.FatStandardView;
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

import java.util.Random;

public class MeasureResultActivity extends BaseActivity implements BravolorDeviceManager.DeviceInterface {
    private static final String TAG = "MeasureResultActivity";
    private  LinearLayout mSuggestLinearLayout;
    private RelativeLayout mShowOperationRl;
    private TextView mTvOperation;
    private PullUpDragLayout mPullUpDragLayout;
    private ImageView mIvImage;
    private ImageView mIvClose;
    private MeasureView mMeasureView;
    private TextView mTvValue;
    private TextView mTvSuggest;
    private TextView mTvError;
    private TextView mTvBottomTitle;
    /**
     * Message codes for mHandler: DELAY is the polling tick, MEASURE_RESULT and MEASURE_RESULT_END
     * carry a computed BitmapMsg from the worker thread, and CLOSE_OPERATION_TIP hides the tip
     * panel.
     */
    private static final int DELAY = 1;
    private static final int MEASURE_RESULT = 2;
    private static final int MEASURE_RESULT_END = 3;
    private static final int CLOSE_OPERATION_TIP = 4;
    private FatStandardView mFatThinessView;
    private MeasureDividingRuleView measureDividingRuleView;

    private RelativeLayout measureRoot;

    private ShareData shareData;

    private int count = 0;
    private boolean isAgainMeasure = false;

    private boolean isShow = false;



    protected ResultRoundView mRoundView;

    private int frame = 0;
    /**
     * Latest thickness shown by showResult; it is also read later by the save task.
     */
    private float fatthickness = 0;
    /**
     * Starts as an empty object rather than null, so the first poll compares against its
     * toString() value.
     */
    private BitmapMsg mLastBitmapMsg = new BitmapMsg();
    /**
     * All UI updates from worker threads arrive through this Handler, so every view change below
     * runs on the thread that created the activity.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // Polling tick: show a new frame, maybe start a measurement, then reschedule itself.
            if (message.what == DELAY) {

                BitmapMsg bitmapMsg = BravolorDeviceManager.getInstance(mContext).getBitmapMsg();
                // A frame is drawn only while the device is in RUN state and its toString()
                // differs from the previous poll's, which skips redrawing an unchanged frame.
                if (bitmapMsg != null && bitmapMsg.getState().equals(BitmapMsg.State.RUN) && (mLastBitmapMsg == null || !mLastBitmapMsg.toString().equals(bitmapMsg.toString()))) {
                    mIvImage.setImageBitmap(bitmapMsg.getBitmap());
                    mMeasureView.getPosition();
                }

                LogUtil.i("frame==cal===: " + frame + " ==" + BitmapUtil.frame);
                // The first measurement of a round waits for 200 counted frames; once
                // isAgainMeasure is set, later ones need only 50. The flag is set and the counter
                // cleared even when bitmapMsg is null and measureResult returns at once.
                if ( BitmapUtil.frame >= 200 || (BitmapUtil.frame >= 50 && isAgainMeasure)) {
                    LogUtil.i("frame=======================: " + frame);
                    isAgainMeasure = true;
                    BitmapUtil.frame = 0;
                    measureResult(bitmapMsg, false);
                }
                // The last poll is stored even when it was null or not drawn, so the next
                // comparison is always against the last poll.
                mLastBitmapMsg = bitmapMsg;

                // The loop continues only while the app-wide measuring flag is set; onDestroy
                // clears it and onPause removes the pending tick.
                if (FatDetectorApp.isMeasure) {
                    mHandler.sendEmptyMessageDelayed(DELAY, 15);
                }
            } else if (message.what == MEASURE_RESULT) {
                // Intermediate result: refresh the value and tips without moving the marker or
                // saving.
                showResult((BitmapMsg) message.obj, false);
            } else if (message.what == MEASURE_RESULT_END) {

                showResult((BitmapMsg) message.obj, true);
            } else if (message.what == CLOSE_OPERATION_TIP) {
                // Scheduled by showOperationTip and the END callback to hide the tip panel after a
                // delay.
                mShowOperationRl.setVisibility(View.GONE);
            }
        }
    };

    AnrWatchDog anrWatchDog;

    /**
     * Applies a computed thickness to the round view, the standard scale, the suggestion panel and
     * the tip counter, then chooses the value text. Negative values are codes: -1 leaves the text
     * empty, while -2, -3 and -4 show their error strings. Other negative values show the text
     * without changing it. Any other value shows the result label. Only when isEnd is set are the
     * marker and dividing rule placed and the record saved.
     */
    private void showResult(BitmapMsg bitmapMsg, boolean isEnd) {
        fatthickness = bitmapMsg.getFatThickness();
        Log.i(TAG, "=============showResult=fatthickness" + fatthickness);

        mRoundView.setFatness(fatthickness);
        mFatThinessView.setCurFatValue(fatthickness);

        showSuggest(fatthickness);
        showOperationTip(fatthickness);

        // Hidden by default; each negative code and each valid value below make it visible again.
        mTvValue.setVisibility(View.GONE);

        if(fatthickness < 0.0f){
            mTvValue.setVisibility(View.VISIBLE);
        }

        if (fatthickness == -1f) {
            mTvValue.setText("");

        } else if (fatthickness == -2f) {
            mTvValue.setText(getString(R.string.app_measure_resule_error2));
        } else if (fatthickness == -3f) {
            mTvValue.setText(getString(R.string.app_measure_resule_error3));
        } else if (fatthickness == -4f) {
            mTvValue.setText(getString(R.string.app_measure_resule_error4));
        } else {
            mTvError.setText("");
            mTvValue.setVisibility(View.VISIBLE);
            mTvValue.setText(getSpannableStringFatValue(""));
            // End of round: the marker and rule get the current device depth, the constant 32 and
            // the bitmap height, the same inputs measureResult used, so the marker lands where the
            // measurement was taken.
            if (isEnd) {
                mMeasureView.setDepth(FatConfigManager.getInstance().getCurDeviceDepth(), 32, BitmapUtil.sBitmapHight);
                measureDividingRuleView.setOcxo(32);
                mMeasureView.setPosition(fatthickness);
                measureDividingRuleView.setInit(mIvImage.getWidth(), mIvImage.getHeight(), FatConfigManager.getInstance().getCurDeviceDepth());


                // A zero thickness is displayed but not saved. Saving does file and network work,
                // so it runs on the worker pool.
                if (fatthickness != 0) {
                    ThreadUtils.execute(new Runnable() {
                        @Override
                        public void run() {
                            saveRecord(fatthickness, bitmapMsg.getBitmap());
                        }
                    });
                }
            }
        }
    }


    /**
     * Runs the depth algorithm off the UI thread and returns the result as a Message. A null frame
     * does nothing.
     */
    private void measureResult(BitmapMsg bitmapMsg, boolean isEnd) {
        Log.i(TAG, "=============measureResult=start");
        if (bitmapMsg == null) {
            return;
        }

        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap oneDCrossBitmap = BitmapUtil.getImageOneDimensional();
                // Algorithm parameters are set again before each run, so a depth change made in
                // settings takes effect on the next measurement.
                MeasureDepth.ParaSet(FatConfigManager.getInstance().getCurDeviceDepth(),32);
                // level[0] holds the detected row; values up to 1 are failures or codes such as
                // -2.
                int[] level = MeasureDepth.DrawBitmap(oneDCrossBitmap,BitmapUtil.bytePx, FatConfigManager.getInstance().getCurBodyPositionIndex());
                // rows to mm; 1 or below (failures, error codes) stay as they are
                float fatthickness1 = level[0] > 1 ? level[0] * FatConfigManager.getInstance().getAlgoDepth(32, FatConfigManager.getInstance().getCurDeviceDepth()) / BitmapUtil.sBitmapHight : level[0];
                bitmapMsg.setFatThickness(fatthickness1);

                Log.i(TAG, "======measureResult===end run: fatthickness1:" + fatthickness1);

                Message msg = new Message();
                msg.obj = bitmapMsg;
                // Any thickness above 1.0 ends the round, even though isEnd is false here.
                // Example: level[0]=3 becomes 3 × algo depth ÷ bitmap height, say 12.4, so the
                // round ends with MEASURE_RESULT_END. A raw -3 stays -3 and is posted as
                // MEASURE_RESULT.
                if(!isEnd&&!(fatthickness1 > 1.0f)){
                    msg.what = MEASURE_RESULT;
                }else {
                    // Clears the frame counter and tells the device manager the round has ended,
                    // so no further threshold is reached from frames of this round.
                    BitmapUtil.frame = 0;
                    BravolorDeviceManager.getInstance(mContext).setEnd(true);
                    msg.what = MEASURE_RESULT_END;
                }
                mHandler.sendMessage(msg);
            }
        });
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_measure_result;
    }

    /**
     * Profile loaded at the end of initGetData; showSuggest uses its sex field to pick the
     * threshold table.
     */
    User user = null;
    @Override
    protected void initGetData() {
        // Reset so tips from a previous screen don't carry over.
        measureFailCount = 0;
        StatusBarUtil.setColor((Activity) mContext, Color.WHITE, 5);
        StatusBarUtil.StatusBarLightMode(this);
        // Keeps the screen on while frames stream in.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mSuggestLinearLayout = findViewById(R.id.suggest_lin);
        mShowOperationRl = findViewById(R.id.show_operation_rl);
        mTvOperation = findViewById(R.id.operation_tip);
        mPullUpDragLayout = findViewById(R.id.pull_up_drag_layout);
        mIvImage = mPullUpDragLayout.findViewById(R.id.iv_image);
        mMeasureView = mPullUpDragLayout.findViewById(R.id.view_measure);
        mTvValue = mPullUpDragLayout.findViewById(R.id.tv_value);
        mRoundView = mPullUpDragLayout.findViewById(R.id.rv);
        mFatThinessView = mPullUpDragLayout.findViewById(R.id.fat_thiness);
        measureDividingRuleView = mPullUpDragLayout.findViewById(R.id.view_dividing_rule);
        mIvClose = findViewById(R.id.iv_close);
        mTvError = findViewById(R.id.tv_error);
        mTvBottomTitle = findViewById(R.id.bottom_title);
        mTvSuggest = findViewById(R.id.show_suggest);
        // Initial label with a "0cm" tail, hidden two statements below until the first result
        // arrives.
        mTvValue.setText(getSpannableStringFatValue("0cm"));

        mIvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.tip_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pending auto-close is removed as well, so a manual close is not followed by
                // a stale hide message.
                mHandler.removeMessages(CLOSE_OPERATION_TIP);
                mShowOperationRl.setVisibility(View.GONE);
            }
        });

        measureRoot = findViewById(R.id.measure_root);
        findViewById(R.id.share_measure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Screenshots the whole measure layout; if the screenshot yields no path, sharing
                // is silently skipped.
                shareData = new ShareData();


                String imagpath = BitmapUtil.screenShots(measureRoot);

                if (imagpath == null) {
                    return;
                }

                shareData.ShareType = ShareData.SHARETYPE.image;
                shareData.imagePath = imagpath;
                shareData.imageUrl = imagpath;

                ShareDialog shareDialog = new ShareDialog(mContext, R.style.Dialog);
                shareDialog.setShareData(shareData);
                shareDialog.show();

            }
        });

        // Registers for onMessage, onConnected and onDisconnected; unregistered in onDestroy.
        BravolorDeviceManager.getInstance(mContext).registerDeviceInterface(this);

        LogUtil.i("initGetData: " + isShow);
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

        // Writes a stack report to a file named by month, day and time under the app directory's
        // anr folder whenever the main thread is blocked for 30 s.
        anrWatchDog = new AnrWatchDog.Builder().timeout(30000).ignoreDebugger(true).anrListener(new AnrWatchDog.AnrListener() {
            @Override
            public void onAnrHappened(final String error) {
                FileIOUtils.writeFileFromString(Constant.APP_DIR_PATH + "/anr/" + DateUtil.getDate2String(System.currentTimeMillis(), "MM_dd_HH_mm_ss") + ".txt", error);
            }
        }).build();
        anrWatchDog.start();

        measureDividingRuleView.setInit(mIvImage.getWidth(), mIvImage.getHeight(), FatConfigManager.getInstance().getCurDeviceDepth());

        // Sets the same algorithm parameters measureResult sets before each run.
        MeasureDepth.ParaSet(FatConfigManager.getInstance().getCurDeviceDepth(),32);
        // Body position 1 has no thickness scale or comparison section, and
        // getSpannableStringFatValue gives it its own label.
        if(FatConfigManager.getInstance().getCurBodyPositionIndex()==1){
            mFatThinessView.setVisibility(View.GONE);
            findViewById(R.id.comparison).setVisibility(View.GONE);
        }
         user = SPUtil.getObject(mContext, "user_personal_info", User.class);
    }


    /**
     * Clears any disconnect message once the device reconnects.
     */
    @Override
    public void onConnected() {
        mTvValue.setText("");
    }

    /**
     * Restarts the polling loop and shows the current one-dimensional image at once, without
     * waiting for the first tick.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume: " + (mHandler == null));
        FatDetectorApp.isMeasure = true;
        // Sends a single tick; each tick schedules the next, so only one DELAY chain runs.
        if (mHandler != null) {
            mHandler.sendEmptyMessage(DELAY);
        }

        mIvImage.setImageBitmap(BitmapUtil.getImageOneDimensional());

    }
    /**
     * Number of consecutive negative results in this round; reset by any valid value and by device
     * START and END.
     */
    private int measureFailCount = 0;
    /**
     * Shows tips after repeated failures. The check runs before the increment, so with four -2
     * results the count goes 0, 1, 2, 3 and the fourth shows a tip that hides after 4 s. The
     * nineteenth failure (count 18) shows a general tip with no auto-hide. At count 3 with -1, the
     * panel shows whatever text it last had.
     */
    private void showOperationTip(float  value){

        if(value<0){
            if(measureFailCount == 18){
                mTvOperation.setText(R.string.operation_suggest_tip2);
            }
            if(measureFailCount==3){
                if(value == -4f){
                    mTvOperation.setText(R.string.operation_suggest_tip4);
                }else if(value == -2f || value == -3f){
                    // -2 and -3 pick one of two tips with equal chance.
                    Random rand = new Random();
                    int randNum = rand.nextInt(2);
                    if(randNum==1){
                        mTvOperation.setText(R.string.operation_suggest_tip1);
                    }else {
                        mTvOperation.setText(R.string.operation_suggest_tip3);
                    }
                }
            }

            if(measureFailCount == 3 || measureFailCount == 18){
                mHandler.removeMessages(CLOSE_OPERATION_TIP);
                mShowOperationRl.setVisibility(View.VISIBLE);

                if(measureFailCount == 3){

                    mHandler.sendEmptyMessageDelayed(CLOSE_OPERATION_TIP,4000);
                }
            }
            measureFailCount++;

        }else {
            // A valid value resets the count and hides any visible tip after 2 s, replacing an
            // earlier hide delay.
            measureFailCount = 0;
            mHandler.removeMessages(CLOSE_OPERATION_TIP);
            mHandler.sendEmptyMessageDelayed(CLOSE_OPERATION_TIP,2000);
        }
    }



    /**
     * Shows a suggestion from a threshold table chosen by body position and sex. A negative value
     * hides the panel. Position 0 and position 2 have their own tables, and other positions show
     * the panel without changing its text. Sex values other than 1 use the higher bounds. A
     * missing user, a missing sex or sex 1 use the lower ones.
     */
    private void showSuggest(float value){

        if(value<0){
            mSuggestLinearLayout.setVisibility(View.GONE);
        }else {
            mSuggestLinearLayout.setVisibility(View.VISIBLE);
            if(FatConfigManager.getInstance().getCurBodyPositionIndex()==0){

                if(user!=null  &&  user.getSex() !=null  &&  user.getSex() !=1){

                    // The ranges are closed integer bands and value is a float, so a value between
                    // bands, such as 15.5, matches no branch and keeps the previous suggestion
                    // text.
                    if(value>=9 && value<=15){
                        setTvSuggest(R.array.yao_normal_1);
                    }else if(value>=16 && value<=20){
                        setTvSuggest(R.array.yao_normal_2);
                    }else if(value>=21 && value<=25){
                        setTvSuggest(R.array.yao_normal_3);
                    }else if(value<9){
                        setTvSuggest(R.array.yao_thin);
                    }else if(value>25){
                        setTvSuggest(R.array.yao_thickness);
                    }
                }else {
                    if(value>=7 && value<=14){
                        setTvSuggest(R.array.yao_normal_1);
                    }else if(value>=15 && value<=18){
                        setTvSuggest(R.array.yao_normal_2);
                    }else if(value>=19 && value<=22){
                        setTvSuggest(R.array.yao_normal_3);
                    }else if(value<7){
                        setTvSuggest(R.array.yao_thin);
                    }else if(value>22){
                        setTvSuggest(R.array.yao_thickness);
                    }
                }

            }else if(FatConfigManager.getInstance().getCurBodyPositionIndex() == 2){

                if(user!=null  &&  user.getSex() !=null  &&  user.getSex() !=1){

                    if(value>=8 && value<=15){
                        setTvSuggest(R.array.shou_normal_1);
                    }else if(value>=16 && value<=20){
                        setTvSuggest(R.array.shou_normal_2);
                    }else if(value<8){
                        setTvSuggest(R.array.shou_thin);
                    }else if(value>20){
                        setTvSuggest(R.array.shou_thickness);
                    }
                }else {
                    if(value>=4 && value<=8){
                        setTvSuggest(R.array.shou_normal_1);
                    }else if(value>=9 && value<=10){
                        setTvSuggest(R.array.shou_normal_2);
                    }else if(value<4){
                        setTvSuggest(R.array.shou_thin);
                    }else if(value>10){
                        setTvSuggest(R.array.shou_thickness);
                    }
                }
            }
        }
    }

    /**
     * Shows one string picked at random from the given array resource; an empty array would make
     * nextInt(0) throw IllegalArgumentException.
     */
    private void setTvSuggest(int array){
        Random rand = new Random();
        String[] str = getResources().getStringArray(array);
        int randNum = rand.nextInt(str.length);
        String s = str[randNum];
        mTvSuggest.setText(s);
        mTvSuggest.setVisibility(View.VISIBLE);
    }

    /**
     * Stops the polling loop; the measuring flag stays set until onDestroy.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause: ");
        if (mHandler != null) {
            mHandler.removeMessages(DELAY);
        }
    }


    /**
     * Device callback. Image messages update the frame unless it is the END frame, and START/END
     * states reset the per-round counters. A register message only shows a toast.
     */
    @Override
    public void onMessage(DeviceMsg deviceMsg) {
        switch (deviceMsg.getMsgId()) {
            case BravolorDeviceManager.MSG_IMAGE:
                BitmapMsg bitmapMsg = (BitmapMsg) deviceMsg;
                if (!bitmapMsg.getState().equals(BitmapMsg.State.END)) {
                    mIvImage.setImageBitmap(bitmapMsg.getBitmap());
                }

                switch (bitmapMsg.getState()) {
                    // New round: counters, the first-measurement threshold of 200 and the marker
                    // are reset, and the value text is hidden until the next result.
                    case START:
                        measureFailCount = 0;
                        LogUtil.i("frame======================start=: ");
                        mFatThinessView.setCurFatValue(-1);
                        BitmapUtil.frame = 0;
                        isAgainMeasure = false;
                        mTvValue.setVisibility(View.INVISIBLE);
                        mMeasureView.setPosition(0f);
                        mRoundView.startMeasure();
                        measureDividingRuleView.setInit(mIvImage.getWidth(), mIvImage.getHeight(), FatConfigManager.getInstance().getCurDeviceDepth());


                        break;
                    case END:
                        LogUtil.i("frame======================end=: ");
                        BitmapUtil.frame = 0;
                        isAgainMeasure = false;
                        measureFailCount = 0;
                        mRoundView.stopMeasure();
                        // Only a visible tip is scheduled to close, 3 s after the round ends.
                        if(mShowOperationRl.getVisibility() == View.VISIBLE){
                            mHandler.sendEmptyMessageDelayed(CLOSE_OPERATION_TIP,3000);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case BravolorDeviceManager.MSG_SET_REGISTER:
                ToastUtil.showToast(this, getString(R.string.app_common_setting_success), Toast.LENGTH_LONG);
                break;
        }
    }

    /**
     * Runs on a worker thread. It writes the frame as a PNG under the app's data folder, then
     * builds a FatRecord and stores it locally. When network is reported available, it also
     * uploads the image and sends the record to the cloud. Failure to write the PNG is only
     * printed and does not stop the record.
     */
    private void saveRecord(float fatthickness, Bitmap mBitmap) {

        String filePath = Constant.APP_DIR_PATH + "/data/";
        // Example name: time 03_14_09_30_05, position 0 and thickness 12.4 give
        // "03_14_09_30_05_0_mm_12.4.png".
        String fileName = DateUtil.getDate2String(System.currentTimeMillis(), "MM_dd_HH_mm_ss") + "_" + FatConfigManager.getInstance().getCurBodyPositionIndex() + "_mm_" + fatthickness + ".png";
        try {
            BitmapUtil.saveBitmap(mBitmap, filePath, fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reads the profile again; without a saved user nothing beyond the PNG is recorded.
        User user = SPUtil.getObject(mContext, "user_personal_info", User.class);
        if (user == null) {
            return;
        }

        FatRecord fatRecord = new FatRecord();
        fatRecord.setDepth(FatConfigManager.getInstance().getCurDeviceDepth());
        fatRecord.setRecordValue(fatthickness + "mm");
        fatRecord.setUserId(user.getUserId());
        // Body position comes from the stored test position, defaulting to 0, not from the config
        // manager used for the file name.
        int pos = SPUtil.getInt(mContext, "cur_test_position", 0);
        fatRecord.setBodyPosition(pos + "");
        fatRecord.setRecordDate(DateUtil.getDate2String(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));


        String imagepath = null;
        if (NetUtil.isNetworks(this)) {
            imagepath = BravolorOssManager.getInstance().addFile("Fat/", BitmapUtil.bitmapToBytes(mBitmap));
        }
        fatRecord.setRecordImage(filePath + fileName);
        // A null upload path (offline, or addFile returned null) marks the record as local cache.
        if (imagepath == null) {
            fatRecord.setLocalCache(true);
            FatCloudManager.getInstance().addLocalFatRecord(fatRecord);

        } else {
            // The local copy is added while the record still points to the local file; the upload
            // path is set only afterwards for the cloud request.
            fatRecord.setLocalCache(false);
            FatCloudManager.getInstance().addLocalFatRecord(fatRecord);
            fatRecord.setRecordImage(imagepath);
            FatCloudManager.getInstance().addFatRecord(fatRecord, new RequestResultInterface() {
                @Override
                public void onSuccess(RespMsg respMsg) {
                    if (respMsg.getErrorcode() == 0 || respMsg.getErrorcode() == -1) {

                    } else {

                    }
                }

                @Override
                public void onFailure(String error) {

                }
            });
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        BravolorDeviceManager.getInstance(this).unregisterDeviceInterface(this);
        // Clearing the flag ends any DELAY chain that is still scheduled.
        FatDetectorApp.isMeasure = false;

        BitmapUtil.initList();
    }

    /**
     * Shows the disconnect message in the value text regardless of the current result.
     */
    @Override
    public void onDisconnected(int i, String s) {
        mTvValue.setVisibility(View.VISIBLE);
        mTvValue.setText(R.string.app_measure_resule_device_disconnect);
    }



    /**
     * Builds the value label with tmp appended and styled. Position 1 uses its own tip string with
     * color and click spans on tmp. Other positions use the body-part name plus the formatted
     * thickness label, coloring the name and styling tmp. Example: a 10-character label with tmp
     * "0cm" puts the tmp spans on characters 10 to 13; an empty tmp gives an empty range.
     */
    private SpannableString getSpannableStringFatValue(String tmp) {
        SpannableString spanString;
        if(FatConfigManager.getInstance().getCurBodyPositionIndex()==1){
            String string = getString(R.string.face_result_tip_1);
            spanString = new SpannableString(string + tmp);
            ForegroundColorSpan span = new ForegroundColorSpan(mContext.getResources().getColor(R.color.app_login_protocol_and_privacy));
            spanString.setSpan(span, string.length(), string.length() + tmp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ClickableSpan privacyClick = new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    //去下划线
                    ds.setColor(getResources().getColor(R.color.app_login_protocol_and_privacy));
                    ds.setTextSize(DensityUtil.dip2px(mContext,24));
                    ds.setUnderlineText(false);
                }

                @Override
                public void onClick(View widget) {

                }
            };

            spanString.setSpan(privacyClick, string.length(), string.length() + tmp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }else{
            String value = getString(getPositionTest(FatConfigManager.getInstance().getCurBodyPositionIndex() + ""));
            String string =   value + " "+mContext.getString(R.string.app_measure_fat_thickness_value, getString(R.string.fat));
            spanString = new SpannableString(string + tmp);
            ForegroundColorSpan span = new ForegroundColorSpan(mContext.getResources().getColor(R.color.app_measure_result_content));
            // Both color spans cover the body-part name; the second one is set over the same
            // range.
            spanString.setSpan(span, 0, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ForegroundColorSpan type_span = new ForegroundColorSpan(mContext.getResources().getColor(R.color.app_login_protocol_and_privacy));
            spanString.setSpan(type_span, 0, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ClickableSpan privacyClick = new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    //去下划线
                    ds.setColor(getResources().getColor(R.color.app_login_protocol_and_privacy));
                    ds.setTextSize(DensityUtil.dip2px(mContext,24));
                    ds.setUnderlineText(false);
                }

                @Override
                public void onClick(View widget) {

                }
            };
            // The click handler does nothing; the span is used for its draw state, which gives tmp
            // the accent color, a 24 dp size and no underline.
            spanString.setSpan(privacyClick, string.length(), string.length() + tmp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spanString;
    }

    /**
     * Maps a body-position index given as a string to its name resource; any index other than "0"
     * to "4" falls back to the index-0 name.
     */
    private int getPositionTest(String value) {
        switch (value) {
            case "0":
                return R.string.yao_text;
            case "1":
                return R.string.lian_text;
            case "2":
                return R.string.shou_text;
            case "3":
                return R.string.tui_text;
            case "4":
                return R.string.xiong_text;
            default:
                return R.string.yao_text;
        }
    }
}
