/*
 * Hosts a test screen that drives the measuring device through BravolorDeviceManager: each
 * parameter button reads a spinner or text field, sends one setting, and reports the reply in the
 * status text and a toast. Image messages arrive through onMessage. Roughly every 150 frames, a
 * worker thread runs MeasureDepth on the accumulated image and posts the fat thickness back to the
 * main thread through mHandler. Other buttons save the collected scan lines as a picture and a raw
 * file, stream firmware assets over OTGManager, rewrite an FTDI chip's EEPROM through the D2xx
 * driver, and pick a Bluetooth device from a scan dialog. onResume and onPause register and
 * unregister the activity, so device messages reach it only while it is in the foreground.
 */
package com.bravolor.fat.test;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;
import com.ftdi.j2xx.FT_EEPROM;
import com.ftdi.j2xx.FT_EEPROM_232H;
import com.bravolor.fat.MeasureDepth;
import com.bravolor.fat.R;
import com.bravolor.fat.widget.MeasureDividingRuleView;
import com.bravolor.fat.activity.BaseActivity;
import com.bravolor.fat.activity.MainActivity;
import com.bravolor.fat.adapt.ParamSpinnerAdapter;
import com.bravolor.fat.adapt.ParamStrSpinnerAdapter;
import com.bravolor.fat.common.BravolorConstant;
import com.bravolor.fat.entity.BLEDevice;
import com.bravolor.fat.entity.BitmapMsg;
import com.bravolor.fat.entity.DeviceMsg;
import com.bravolor.fat.entity.FirmwareUpdateMsg;
import com.bravolor.fat.entity.FlashMsg;
import com.bravolor.fat.entity.ResultMsg;
import com.bravolor.fat.entity.VersionMsg;
import com.bravolor.fat.interfaces.DeviceResultInterface;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.fat.manager.BravolorBlueManager;
import com.bravolor.fat.manager.BravolorDeviceManager;
import com.bravolor.fat.manager.OTGManager;
import com.bravolor.fat.module.ble.activtiy.UpgradeBlueZipActivity;
import com.bravolor.fat.utils.ArrayUtil;
import com.bravolor.fat.utils.BitmapUtil;
import com.bravolor.fat.utils.ByteUtil;
import com.bravolor.fat.utils.DateUtil;
import com.bravolor.fat.utils.SPUtil;
import com.bravolor.fat.utils.ThreadUtils;
import com.bravolor.fat.utils.ToastUtil;
import org.xutils.common.util.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * 指标参数设置界面
 */
public class TestActivity extends BaseActivity implements AdapterView.OnItemSelectedListener, BravolorDeviceManager.DeviceInterface, BravolorDeviceManager.DisCoverBleInterface {
    /**
     * Holds a bitmap for the activity; this class never reads or writes it.
     */
    private Bitmap mBitmap;
    /**
     * Log tag for every Log.i call in this class.
     */
    private static final String TAG = "MainActivity";
    /**
     * Handler code for an intermediate measurement: only the thickness text is updated.
     */
    private static final int MEASURE_RESULT = 2;
    /**
     * Handler code for a finished measurement: the thickness text and the image view are both
     * updated.
     */
    private static final int MEASURE_RESULT_END = 3;
    private static final String ACTION_USB_PERMISSION = "com.template.USB_PERMISSION";
    private static final String ACTION_USB_DEVICE_ATTACHED = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
    private static final String ACTION_USB_DETACHED_PERMISSION = "android.hardware.usb.action.USB_DEVICE_DETACHED";
    private ImageView mIv;
    private Spinner mPlaceSpinner;
    private Spinner mC0Spinner;
    private Spinner mC1Spinner;
    private Spinner mC2Spinner;
    private Spinner mC3Spinner;
    private Spinner mC4Spinner;
    private Spinner mC5Spinner;
    private Spinner mC7Spinner;
    private Spinner mD4Spinner;
    private TextView mTv;
    private TextView mTvSpeed;
    private MeasureDividingRuleView mScaleView;
    private Button mBtnOcxo;
    /**
     * Grayscale picture built by saveBitmap from the scan lines in BitmapUtil's list, kept until
     * the next save.
     */
    private Bitmap mRealBitmap;
    private File file;
    private OTGManager mOTGManager;
    /**
     * 需要进行检测的权限数组
     */
    private String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.INTERNET,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.CHANGE_NETWORK_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.VIBRATE,
            Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.CHANGE_NETWORK_STATE,
            Manifest.permission.BLUETOOTH,
    };
    private LinkedList<byte[]> mLinkedList = new LinkedList<>();
    private Queue<String> mStrings = new ArrayDeque<>();
    private BitmapMsg.State mState = BitmapMsg.State.RUN;

    StringBuffer spareBuffer0 = new StringBuffer();
    StringBuffer spareBuffer1 = new StringBuffer();
    StringBuffer spareBuffer2 = new StringBuffer();
    StringBuffer spareBuffer3 = new StringBuffer();
    StringBuffer spareBuffer4 = new StringBuffer();
    StringBuffer spareBuffer5 = new StringBuffer();
    StringBuffer spareBuffer6 = new StringBuffer();
    StringBuffer spareBuffer7 = new StringBuffer();
    StringBuffer spareBuffer8 = new StringBuffer();
    StringBuffer spareBuffer9 = new StringBuffer();

    /**
     * Created on the main thread when the activity is built, so handleMessage runs there. This
     * lets the measurement worker in onMessage hand its BitmapMsg back for UI updates.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The what code decides whether showResult also replaces the image.
            if (msg.what == MEASURE_RESULT) {
                showResult((BitmapMsg) msg.obj, false);
            } else if (msg.what == MEASURE_RESULT_END) {
                showResult((BitmapMsg) msg.obj, true);
            }

        }
    };
    byte[] paramOne = new byte[]{0x00, 0x00, 0x00, 0x18};
    byte[] paramTwo = new byte[]{0x00, 0x00, 0x08, 0x60};
    byte[] paramThree = new byte[]{0x00, 0x00, 0x0D, 0x00};
    byte[] paramFour = new byte[]{0x00, 0x00, 0x14, 0x01};
    byte[] paramFive = new byte[]{0x00, 0x00, 0x15, 0x22};
    byte[] paramSix = new byte[]{0x00, 0x00, 0x16, 0x00};
    byte[] paramSeven = new byte[]{0x00, 0x00, 0x17, 0x00};
    byte[] paramEight = new byte[]{0x00, 0x00, (byte) 0xFF, 0x01};
    /**
     * Eight four-byte entries, sent one per request in array order by the setDeviceAdcConf chain
     * that d1 starts.
     */
    byte[][] mAdcConfigs = new byte[][]{paramOne, paramTwo, paramThree, paramFour, paramFive, paramSix, paramSeven, paramEight};
    /**
     * Static, so the driver instance outlives the activity and is shared with onStart and
     * StartEEpromWrite. It stays null if getInstance threw.
     */
    public static D2xxManager ftD2xx = null;

    /**
     * The Bluetooth device picker currently shown, if any. onFindBlueDevice keeps it so a newer
     * scan result can dismiss the older list.
     */
    AlertDialog deviceListDialog;

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilds the FTDI device list each time the activity starts, using the static ftD2xx,
        // when the driver was obtained.
        if (ftD2xx != null) {
            ftD2xx.createDeviceInfoList(this);
        }
    }


    /**
     * Builds the whole screen: it loads the FTDI driver, binds the views, restores the saved clock
     * setting, fills the spinners and connects the device manager. The order matters, because the
     * ocxo button's listener reads mC0Spinner, which exists only after initSpinner has run a few
     * lines later.
     */
    @SuppressLint({"InvalidWakeLockTag", "HandlerLeak"})
    @Override
    protected void initGetData() {

        try {
            // getInstance can throw; the exception is only printed, leaving ftD2xx null, and the
            // rest of initialization still runs.
            ftD2xx = D2xxManager.getInstance(this);
        } catch (D2xxManager.D2xxException ex) {
            ex.printStackTrace();
        }

        // A failure is only logged, and initialization continues; without the driver nothing is
        // registered.
        if (ftD2xx != null && !ftD2xx.setVIDPID(0x0403, 0xADA1)) {
            Log.i("ftd2xx-java", "setVIDPID Error");
        }
        // Builds a log string of "0", four hex digits of id, then eight hex digits of zero. With
        // id 0x13 the result is "0001300000000".
        int id = 0x13;
        String s = "0" + String.format("%04x", id) + String.format("%08x", 0);
        Log.i(TAG, "initGetData: " + s);
        // Keeps the display on while this screen is visible, so long image captures are not
        // interrupted by the screen timing out.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mScaleView = findViewById(R.id.scale_view);
        mPlaceSpinner = findViewById(R.id.sp_place);
        mTv = findViewById(R.id.tv);
        mTvSpeed = findViewById(R.id.speed);
        mIv = findViewById(R.id.iv);
        mBtnOcxo = findViewById(R.id.btn_ocxo);
        // Toggles the scale view between 40 and 16, updates the label and persists the choice
        // under "ocxo" for initSpinner to restore next time.
        mBtnOcxo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any value other than 40, including 16, switches to 40, so the button always
                // alternates between exactly these two values.
                if (mScaleView.getOcxo() == 40) {
                    mScaleView.setOcxo(16);
                    mBtnOcxo.setText("16M");
                    SPUtil.saveInt(mContext, "ocxo", 16);
                } else {
                    mScaleView.setOcxo(40);
                    mBtnOcxo.setText("40M");
                    SPUtil.saveInt(mContext, "ocxo", 40);
                }
                // The depth spinner's current value and the new clock are passed to MeasureDepth
                // together, so later measurements use both.
                MeasureDepth.ParaSet(Integer.parseInt(mC0Spinner.getSelectedItem().toString()), mScaleView.getOcxo());
            }
        });
        // Asks only for the permissions not yet granted.
        isPermissionsAllGranted(0);
        // Gives MeasureDepth a starting depth of 2 and clock of 40 before the spinners exist. The
        // first measurement or button press replaces these values with the spinner selection.
        MeasureDepth.ParaSet(2f, 40f);
        initSpinner();
        // Keeps the OTG channel that sendFirmwareAsset writes to, and makes this activity the
        // receiver of Bluetooth scan and connection callbacks.
        mOTGManager = BravolorDeviceManager.getInstance().getOTGManager();
        BravolorDeviceManager.getInstance().setDisCoverBleInterface(this);
        mScaleView.setOcxo(40);
        // Connects only when the manager reports no connection, so reopening the screen does not
        // start a second connect.
        if (!BravolorDeviceManager.getInstance().isConnect()) {
            BravolorDeviceManager.getInstance().connectDevice();
        }
    }

    /**
     * Runs on the main thread via mHandler. It shows the thickness on every call, and replaces the
     * image only for a finished measurement, whose BitmapMsg carries the bitmap.
     */
    private void showResult(BitmapMsg bitmapMsg, boolean end) {
        float fatthickness = bitmapMsg.getFatThickness();
        Log.i(TAG, "=============showResult=fatthickness" + fatthickness);
        mTv.setText("当前测量的值为：" + fatthickness + " mm");
        if (end) {
            mIv.setImageBitmap(bitmapMsg.getBitmap());
        }
    }

    /**
     * 初始化界面的spinner
     */
    public void initSpinner() {
        // Restores the saved clock choice, defaulting to 40, so the scale view and the button
        // label agree with the last toggle.
        mScaleView.setOcxo(SPUtil.getInt(mContext, "ocxo", 40));
        mBtnOcxo.setText(SPUtil.getInt(mContext, "ocxo", 40) + "M");

        mC0Spinner = findViewById(R.id.sp_c0);
        mC1Spinner = findViewById(R.id.sp_c1);
        mC2Spinner = findViewById(R.id.sp_c2);
        mC3Spinner = findViewById(R.id.sp_c3);
        mC4Spinner = findViewById(R.id.sp_c4);
        mC5Spinner = findViewById(R.id.sp_c5);
        mC7Spinner = findViewById(R.id.sp_c7);
        mD4Spinner = findViewById(R.id.sp_d4);
        // Each spinner lists every integer from start to end inclusive, with the default given as
        // a value. Depth comes from FatConfigManager, and the D4 default comes from the manager's
        // current Bluetooth speed level.
        initSpinner(mC0Spinner, 2, 8, FatConfigManager.getInstance().getCurDeviceDepth());
        initSpinner(mC1Spinner, 5, 60, 30);
        initSpinner(mC2Spinner, 0, 16, 8);
        initSpinner(mC3Spinner, 0, 90, 35);
        initSpinner(mC4Spinner, 0, 512, 312);
        // C5 uses a non-linear list of values; see initC5Spinner.
        initC5Spinner(mC5Spinner, 1, 15, 3);
        initSpinner(mC7Spinner, 2, 10, 4);
        initSpinner(mD4Spinner, 0, 3, BravolorDeviceManager.getInstance().getBlueSpeedRateLeve());
        initPlaceSpinner(mPlaceSpinner);
        // Picks between the two device codes. Position 0 maps to code 0, and any other position
        // maps to code 1.
        Spinner switchDeviceSpinner = findViewById(R.id.switch_device);
        initDeviceSpinner(switchDeviceSpinner);
        switchDeviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    BravolorDeviceManager.getInstance().setCurDeviceCode(0);
                } else {
                    BravolorDeviceManager.getInstance().setCurDeviceCode(1);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void onConnected() {
        mTv.setText("已连接");
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Registering here, with the matching unregister in onPause, limits onMessage callbacks to
        // the time the activity is in the foreground.
        BravolorDeviceManager.getInstance().registerDeviceInterface(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BravolorDeviceManager.getInstance().unregisterDeviceInterface(this);
    }

    @Override
    public void onMessage(DeviceMsg deviceMsg) {

        // Dispatches on the message id. Image messages drive the display and the periodic
        // measurement; every other id except 4297 is ignored.
        switch (deviceMsg.getMsgId()) {
            case BravolorDeviceManager.MSG_IMAGE:
                BitmapMsg bitmapMsg = (BitmapMsg) deviceMsg;
                switch (bitmapMsg.getState()) {
                    // During streaming both text views show the link speed, with bytes divided by
                    // 1024 and shown as KB, and the image view shows the bitmap carried by the
                    // message.
                    case RUN:
                        mTvSpeed.setText(BravolorBlueManager.getInstance().getSpeed() / 1024f + " KB");
                        mTv.setText(BravolorBlueManager.getInstance().getSpeed() / 1024f + " KB");
                        mIv.setImageBitmap(bitmapMsg.getBitmap());
                        break;
                    // At the end of a stream, the frame counter is zeroed and the full image is
                    // rebuilt from BitmapUtil, so the periodic measurement below does not fire for
                    // this message.
                    case END:
                        BitmapUtil.frame = 0;
                        Bitmap image = BitmapUtil.getImageOneDimensional();
                        deelImage(13, 130, image);
                        mIv.setImageBitmap(image);
                        break;
                    // At stream start, the scale view is sized to the image view and set to the
                    // selected depth and to the device's current clock.
                    case START:
                        mScaleView.setInit(mIv.getWidth(), mIv.getHeight(), Integer.parseInt(mC0Spinner.getSelectedItem().toString()));
                        mScaleView.setOcxo(BravolorDeviceManager.getInstance().getOcxo());
                        break;
                    default:
                        break;
                }
                LogUtil.i("===============");
                // Once the frame counter reaches 150, it is zeroed before the worker is scheduled.
                // Later messages therefore start no new measurement until another 150 frames have
                // been counted.
                if (BitmapUtil.frame >= 150) {
                    BitmapUtil.frame = 0;
                    // The image assembly and MeasureDepth analysis run on a ThreadUtils worker to
                    // keep the main thread free. The result returns through mHandler because views
                    // may only be touched on the main thread.
                    ThreadUtils.execute(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap image1 = BitmapUtil.getImageOneDimensional();
                            MeasureDepth.ParaSet(Integer.parseInt(mC0Spinner.getSelectedItem().toString()), BravolorDeviceManager.getInstance().getOcxo());
                            // MeasureDepth is given the selected depth and the device clock first,
                            // then analyses the image with the current body position index;
                            // level[0] carries the raw result.
                            int[] level = MeasureDepth.DrawBitmap(image1, BitmapUtil.bytePx, FatConfigManager.getInstance().getCurBodyPositionIndex());
                            // The scale factor depends on the clock and the selected depth, and
                            // turns image rows into thickness.
                            float range = FatConfigManager.getInstance().getAlgoDepth(BravolorDeviceManager.getInstance().getOcxo(), Integer.parseInt(mC0Spinner.getSelectedItem().toString()));

                            float fatthickness = level[0];
                            Message message = new Message();
                            BitmapMsg bitmapMsg = new BitmapMsg();
                            // Only a raw result above 1 counts as a finished measurement. Values
                            // of 1 or less are posted unscaled as an intermediate result, with no
                            // bitmap.
                            if (fatthickness > 1) {
                                int[] array = ArrayUtil.getAvgArray(level);
                                // Converts image rows into thickness in proportion to the depth
                                // range. For example, level[0] = 120 with range = 50 and
                                // sBitmapHight = 600 gives 120 × 50 / 600 = 10.
                                fatthickness = fatthickness * range / BitmapUtil.sBitmapHight;
                                Log.i(TAG, "======measureResult===end run: fatthickness1:" + fatthickness);
                                BitmapUtil.frame = 0;
                                bitmapMsg.setBitmap(image1);
                                bitmapMsg.setFatThickness(fatthickness);
                                bitmapMsg.setArray(array);
                                message.what = MEASURE_RESULT_END;
                                message.obj = bitmapMsg;
                            } else {
                                message.obj = bitmapMsg;
                                bitmapMsg.setFatThickness(fatthickness);
                                message.what = MEASURE_RESULT;
                            }
                            mHandler.sendMessage(message);
                        }
                    });
                }
                break;
            // Id 4297 carries no image; it only refreshes the two speed readouts.
            case 4297:
                mTvSpeed.setText(BravolorBlueManager.getInstance().getSpeed() / 1024f + " KB");
                mTv.setText(BravolorBlueManager.getInstance().getSpeed() / 1024f + " KB");
                break;
            default:
                break;
        }
    }

    @Override
    public void onDisconnected(int state, String reason) {
        mTv.setText("已断开");
    }


    /**
     * 初始化部位的spinner
     */
    private void initPlaceSpinner(Spinner mPlaceSpinner) {
        // Three body-part labels. In this class, the selected label is used only in the file name
        // that saveBitmap writes.
        String[] strings = new String[]{"大腿", "腰", "手臂"};
        ParamStrSpinnerAdapter adapter1 = new ParamStrSpinnerAdapter(this, strings);
        mPlaceSpinner.setAdapter(adapter1);
    }

    private void initDeviceSpinner(Spinner mDeviceSpinner) {
        String[] strings = new String[]{"Z1", "Z2"};
        ParamStrSpinnerAdapter adapter1 = new ParamStrSpinnerAdapter(this, strings);
        mDeviceSpinner.setAdapter(adapter1);
        // Shows the code the manager already holds, so opening the screen does not change the
        // device choice.
        if (BravolorDeviceManager.getInstance().getCurDeviceCode() == 0) {
            mDeviceSpinner.setSelection(0);
        } else {
            mDeviceSpinner.setSelection(1);
        }

    }

    /**
     * 初始化各个参数spinner
     */
    public void initSpinner(Spinner mSpinner, int start, int end, int defValue) {
        // Builds the list start..end and turns the default value into its position. For start 5,
        // end 60 and default 30, that gives 56 entries with the selection at position 25.
        int[] arr1 = new int[end - start + 1];
        int k = 0;
        for (int i = start; i <= end; i++) {
            arr1[k] = i;
            // Once defValue is replaced by its index k, it cannot match a later i, because later
            // values of i are larger than k (or equal when start is 0).
            if (defValue == i) {
                defValue = k;
            }
            k++;
        }
        ParamSpinnerAdapter Adapter1 = new ParamSpinnerAdapter(this, arr1);
        mSpinner.setAdapter(Adapter1);
        mSpinner.setOnItemSelectedListener(this);
        // All parameter spinners share this activity as their listener, whose callbacks do
        // nothing; values are read only when a send button is pressed.
        mSpinner.setSelection(defValue);
    }

    /**
     * 初始化c5的参数值
     */
    public void initC5Spinner(Spinner mSpinner, int start, int end, int defValue) {
        // The list starts with the integers start..end, with the default mapped to its position as
        // in initSpinner, and then goes up in coarser steps.
        int[] arr1 = new int[end - start + 20];
        int k = 0;
        for (int i = start; i <= end; i++) {
            arr1[k] = i;
            if (defValue == i) {
                defValue = k;
            }
            k++;
        }
        // Adds 20, 30 … 90, then 100, 200 … 1000, after the fine values. With start 1 and end 15,
        // the value 20 sits at position 15.
        for (int i = 2; i <= 9; i++) {
            arr1[k] = i * 10;
            k++;
        }
        for (int i = 1; i <= 10; i++) {
            arr1[k] = i * 100;
            k++;
        }
        ParamSpinnerAdapter Adapter1 = new ParamSpinnerAdapter(this, arr1);
        mSpinner.setAdapter(Adapter1);
        mSpinner.setOnItemSelectedListener(this);
        mSpinner.setSelection(defValue);
    }

    /**
     * Left empty: every parameter is read from its spinner when its button is pressed, not when
     * the choice changes.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_test;
    }

    /**
     * Before API 23, permissions are granted at install time, so the check ends at once with true.
     */
    private boolean isPermissionsAllGranted(int requestCode) {
        // 版本判断。当手机系统不低于23时，才有必要去判断权限是否获取
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        List<String> noPermissionList = new ArrayList<>();
        // Collects every listed permission not yet granted, so the request below asks only for
        // those.
        for (int i = 0; permissions != null && i < permissions.length; i++) {
            if (checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                noPermissionList.add(permissions[i]);
            }
        }

        int size = noPermissionList.size();
        // Returns false once a request is shown; the user's answer arrives later through the
        // platform's permission result callback.
        if (size != 0) {
            requestPermissions(noPermissionList.toArray(new String[size]), requestCode);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reports the device manager's connection state.
     */
    public boolean isConnect() {
        return BravolorDeviceManager.getInstance().isConnect();
    }


    /**
     * Sends the selected depth. On success, the scale view is sized again to the image view with
     * the same depth, so the ruler matches the new range.
     */
    public void c0(View view) {
        BravolorDeviceManager.getInstance().setDeviceDepth(Integer.parseInt(mC0Spinner.getSelectedItem().toString()), new DeviceResultInterface<ResultMsg>() {
            @Override
            public void result(boolean success, ResultMsg msg) {
                mTv.setText(msg.toString());
                if (success) {
                    mScaleView.setInit(mIv.getWidth(), mIv.getHeight(), Integer.parseInt(mC0Spinner.getSelectedItem().toString()));
                    Toast.makeText(TestActivity.this, "设置成功" + msg.toString(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(TestActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
                }
            }

        });
    }

    /**
     * Sends the C1 selection as gain. c1 through c7, c9, cd, cc, ce, d0, d2, d4 and cb follow the
     * same pattern: send one setting, then show the reply in mTv and a success or failure toast.
     */
    public void c1(View view) {
        BravolorDeviceManager.getInstance().setDeviceGain(Integer.parseInt(mC1Spinner.getSelectedItem().toString()), new DeviceResultInterface<ResultMsg>() {
            @Override
            public void result(boolean success, ResultMsg msg) {
                mTv.setText(msg.toString());
                if (success) {
                    Toast.makeText(TestActivity.this, "设置成功" + msg.toString(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(TestActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
                }
            }

        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tears down the shared device manager as the activity goes away; a later screen that uses
        // it needs its own connect.
        BravolorDeviceManager.getInstance().destroy();
    }

    public void startEayTest(View view) {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    public void startOpencv(View view) {
    }

    public void startUpgradBle(View view) {
        Intent intent = new Intent(this, UpgradeBlueZipActivity.class);
        startActivity(intent);
    }


    public void c2(View view) {
        // Gives MeasureDepth the current depth and clock before the cut point is sent, so the
        // analysis uses the selected depth even if c0 was never pressed.
        MeasureDepth.ParaSet(Integer.parseInt(mC0Spinner.getSelectedItem().toString()), mScaleView.getOcxo());
        BravolorDeviceManager.getInstance().setDeviceCutPoint(Integer.parseInt(mC2Spinner.getSelectedItem().toString()), new DeviceResultInterface<ResultMsg>() {
            @Override
            public void result(boolean success, ResultMsg msg) {
                mTv.setText(msg.toString());
                if (success) {
                    Toast.makeText(TestActivity.this, "设置成功" + msg.toString(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(TestActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
                }
            }

        });
    }

    public void c3(View view) {
        BravolorDeviceManager.getInstance().setDeviceDynamic(Integer.parseInt(mC3Spinner.getSelectedItem().toString()), new DeviceResultInterface<ResultMsg>() {
            @Override
            public void result(boolean success, ResultMsg msg) {
                mTv.setText(msg.toString());
                if (success) {
                    Toast.makeText(TestActivity.this, "设置成功" + msg.toString(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(TestActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
                }
            }

        });
    }

    public void c4(View view) {
        BravolorDeviceManager.getInstance().setDeviceLineNum(Integer.parseInt(mC4Spinner.getSelectedItem().toString()), new DeviceResultInterface<ResultMsg>() {
            @Override
            public void result(boolean success, ResultMsg msg) {
                mTv.setText(msg.toString());
                if (success) {
                    Toast.makeText(TestActivity.this, "设置成功" + msg.toString(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(TestActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
                }
            }

        });
    }


    public void c5(View view) {
        BravolorDeviceManager.getInstance().setDeviceSendCycle(Integer.parseInt(mC5Spinner.getSelectedItem().toString()), new DeviceResultInterface<ResultMsg>() {
            @Override
            public void result(boolean success, ResultMsg msg) {
                mTv.setText(msg.toString());
                if (success) {
                    Toast.makeText(TestActivity.this, "设置成功" + msg.toString(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(TestActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
                }
            }

        });
    }

    public void c6(View view) {
        // Sends the fixed table BravolorConstant.tgcArray; no spinner is involved.
        BravolorDeviceManager.getInstance().setDeviceTGC(BravolorConstant.tgcArray, new DeviceResultInterface<ResultMsg>() {
            @Override
            public void result(boolean success, ResultMsg msg) {
                mTv.setText(msg.toString());
                if (success) {
                    Toast.makeText(TestActivity.this, "设置成功" + msg.toString(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(TestActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
                }
            }

        });
    }

    public void c7(View view) {
        BravolorDeviceManager.getInstance().setDevicePulseWidth(Integer.parseInt(mC7Spinner.getSelectedItem().toString()), new DeviceResultInterface<ResultMsg>() {
            @Override
            public void result(boolean success, ResultMsg msg) {
                mTv.setText(msg.toString());
                if (success) {
                    Toast.makeText(TestActivity.this, "设置成功" + msg.toString(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(TestActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
                }
            }

        });
    }

    /**
     * The number typed in a field; empty or non-numeric text shows "设置失败" and gives null.
     */
    private Integer parseValue(String str) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "设置失败", Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    public void c9(View view) {
        EditText et = findViewById(R.id.wx);
        String str = et.getText().toString();
        // Empty or non-numeric text fails here, before anything is sent.
        Integer value = parseValue(str);
        if (value == null) {
            return;
        }
        BravolorDeviceManager.getInstance().setDeviceTxWave(value, new DeviceResultInterface<DeviceMsg>() {
            @Override
            public void result(boolean success, DeviceMsg msg) {
                mTv.setText(msg.toString());
                if (success) {
                    Toast.makeText(TestActivity.this, "设置成功" + msg.toString(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(TestActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
                }
            }

        });
    }


    public void cd(View view) {
        EditText et = findViewById(R.id.rx);
        String str = et.getText().toString();
        // The text is parsed as hexadecimal by ByteUtil into the byte array that is sent.
        byte[] value = ByteUtil.hexStringToByteArray(str);
        BravolorDeviceManager.getInstance().setDeviceRxGate(value, new DeviceResultInterface<DeviceMsg>() {
            @Override
            public void result(boolean success, DeviceMsg msg) {
                mTv.setText(msg.toString());
                if (success) {
                    Toast.makeText(TestActivity.this, "设置成功" + msg.toString(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(TestActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
                }
            }

        });
    }

    public void cc(View view) {
        EditText et = findViewById(R.id.tx);
        String str = et.getText().toString();
        // Same hex conversion as cd, for the TX gate field.
        byte[] value = ByteUtil.hexStringToByteArray(str);
        BravolorDeviceManager.getInstance().setDeviceTxGate(value, new DeviceResultInterface<DeviceMsg>() {
            @Override
            public void result(boolean success, DeviceMsg msg) {
                mTv.setText(msg.toString());
                if (success) {
                    Toast.makeText(TestActivity.this, "设置成功" + msg.toString(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(TestActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
                }
            }

        });
    }

    public void ce(View view) {
        EditText et = findViewById(R.id.lx);
        String str = et.getText().toString();
        // Empty or non-numeric text fails here, before anything is sent.
        Integer value = parseValue(str);
        if (value == null) {
            return;
        }
        BravolorDeviceManager.getInstance().setDeviceSampleLen(value, new DeviceResultInterface<DeviceMsg>() {
            @Override
            public void result(boolean success, DeviceMsg msg) {
                mTv.setText(msg.toString());
                if (success) {
                    Toast.makeText(TestActivity.this, "设置成功" + msg.toString(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(TestActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
                }
            }

        });
    }

    public void d0(View view) {
        // Sends the fixed value 0x08; no input is read.
        BravolorDeviceManager.getInstance().setDeviceFpgaSpiDma(0x08, new DeviceResultInterface<DeviceMsg>() {
            @Override
            public void result(boolean success, DeviceMsg msg) {
                mTv.setText(msg.toString());
                if (success) {
                    Toast.makeText(TestActivity.this, "设置成功" + msg.toString(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(TestActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
                }
            }

        });
    }

    public void d4(View view) {
        // The D4 spinner offers levels 0 to 3 and starts at the manager's current Bluetooth speed
        // level.
        BravolorDeviceManager.getInstance().setDeviceTxDataRate(Integer.parseInt(mD4Spinner.getSelectedItem().toString()), new DeviceResultInterface<DeviceMsg>() {
            @Override
            public void result(boolean success, DeviceMsg msg) {
                mTv.setText(msg.toString());
                if (success) {
                    Toast.makeText(TestActivity.this, "设置成功" + msg.toString(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(TestActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
                }
            }

        });
    }

    /**
     * Position in mAdcConfigs of the next entry to send. Only d1 and the chain's success branch
     * change it.
     */
    int count = 0;
    /**
     * The FTDI device opened by StartEEpromWrite; it is closed again before that method returns.
     */
    FT_Device ftDevice = null;

    public void d1(View view) {
        // Restarts the chain from the first entry of mAdcConfigs.
        count = 0;
        setDeviceAdcConf(mAdcConfigs[0]);
    }

    /**
     * Sends one entry, and sends the next one from the result callback, so the entries go strictly
     * one after another. With no failures, the eight entries of mAdcConfigs take eight requests.
     */
    private void setDeviceAdcConf(byte[] bytes) {
        BravolorDeviceManager.getInstance().setDeviceAdcConf(bytes, new DeviceResultInterface<DeviceMsg>() {
            @Override
            public void result(boolean success, DeviceMsg msg) {
                mTv.setText(msg.toString());
                if (success) {
                    // count advances only on success, so a failed entry is sent again. The chain
                    // ends once all entries of mAdcConfigs have succeeded.
                    count++;
                    Toast.makeText(TestActivity.this, "设置成功" + msg.toString(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(TestActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
                }
                if (count < mAdcConfigs.length)
                    setDeviceAdcConf(mAdcConfigs[count]);
            }

        });
    }


    public void d2(View view) {
        BravolorDeviceManager.getInstance().setDeviceAfePowerCtrl(1, new DeviceResultInterface<DeviceMsg>() {
            @Override
            public void result(boolean success, DeviceMsg msg) {
                mTv.setText(msg.toString());
                if (success) {
                    Toast.makeText(TestActivity.this, "设置成功" + msg.toString(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(TestActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
                }
            }

        });
    }

    public void cb(View view) {
        // A fixed 16-byte table sent as low-pass filter settings.
        final byte[] arrays = new byte[]{0x12, 0x12, 0x11, 0x0F, 0x0D, 0x0B, 0x09, 0x07, 0x05, 0x03, 0x02, 0x01, 0x00, 0x00, 0x00, 0x00};
        BravolorDeviceManager.getInstance().setDeviceLowPassFilter(arrays, new DeviceResultInterface<DeviceMsg>() {
            @Override
            public void result(boolean success, DeviceMsg msg) {
                mTv.setText(msg.toString());
                if (success) {
                    Toast.makeText(TestActivity.this, "设置成功" + msg.toString(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(TestActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
                }
            }

        });
    }

    public void onStopBtn(View view) {
        // Disconnects through the manager; onDisconnected then shows the disconnected text if the
        // manager calls it.
        BravolorDeviceManager.getInstance().disConnectDevice();
    }

    public void onFifoBtn(View view) {
        StartEEpromWrite();

    }

    /**
     * Switches the first FTDI device to FIFO mode. It reads the EEPROM, sets FIFO on and UART off,
     * writes it back, resets the chip and closes it. The toast reports only whether the reset
     * succeeded.
     */
    public void StartEEpromWrite() {

        int OpenIndex = 0;
        // Loads the driver again if initGetData did not get it, and stops with a toast if it is
        // still missing.
        if (ftD2xx == null) {
            try {
                ftD2xx = D2xxManager.getInstance(this);
            } catch (D2xxManager.D2xxException ex) {
                ex.printStackTrace();
            }
            if (ftD2xx == null) {
                Toast.makeText(this, "设备未获取到，请重新开打", Toast.LENGTH_SHORT).show();
                return;
            }

        }

        // The device list has to be built before openByIndex can find index 0; a count of zero or
        // less ends here.
        int devCount = ftD2xx.createDeviceInfoList(this);

        if (devCount <= 0) {
            Toast.makeText(this, "未发现设备节点", Toast.LENGTH_SHORT).show();
            return;
        }

        ftDevice = ftD2xx.openByIndex(this, OpenIndex);
        if (ftDevice == null) {
            Toast.makeText(this, "设备未获取到，请重新开打", Toast.LENGTH_SHORT).show();
            return;
        }
        // A null EEPROM read skips the write, but the reset and close below still run.
        FT_EEPROM ee = ftDevice.eepromRead();
        if (ee == null) {
            Toast.makeText(this, "Not supported device", Toast.LENGTH_LONG).show();
        } else {
            // The read EEPROM is used as the 232H layout, whose FIFO and UART flags are changed
            // before writeback.
            FT_EEPROM_232H eeCfg = (FT_EEPROM_232H) ee;
            eeCfg.FIFO = true;
            eeCfg.UART = false;
            ftDevice.eepromWrite(eeCfg);
        }

        // The chip is reset after the write; its result is logged and decides which toast appears.
        boolean rst = ftDevice.resetDevice();
        Log.i(TAG, "StartEEpromWrite: " + rst);
        ftDevice.close();
        if (rst) {
            Toast.makeText(this, "切换成功------" + rst, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "切换失败------" + rst, Toast.LENGTH_LONG).show();
        }
    }

    public void onStartBtn(View view) {
        BravolorDeviceManager.getInstance().startScanBlueDevice();
    }

    public void onSaveFileBtn(View view) {
        saveBitmap();
        // Writes each stored scan line as a column: the byte at row i of line j goes to index i ×
        // lineCount + j. With 3 lines of height 2, the file holds line0[0], line1[0], line2[0],
        // line0[1], line1[1], line2[1].
        byte[] bytes = new byte[BitmapUtil.getmLinkedList().size() * BitmapUtil.sBitmapHight];
        int length2 = BitmapUtil.getmLinkedList().size();
        for (int j = 0; j < length2; j++) {
            byte[] bytes1 = BitmapUtil.getmLinkedList().get(j);
            for (int i = 0; i < BitmapUtil.sBitmapHight; i++) {
                bytes[i * length2 + j] = bytes1[i];
            }
        }
        writeAndFlush("/sdcard/1/1.txt", bytes);
    }

    public void saveBitmap() {
        ToastUtil.showToast(this, BitmapUtil.getmLinkedList().size() + "===", Toast.LENGTH_LONG);
        // With no scan lines, saving stops after the count toast, and no file is written.
        if (BitmapUtil.getmLinkedList().size() == 0) {
            return;
        }
        int[] colors = new int[BitmapUtil.getmLinkedList().size() * BitmapUtil.getmLinkedList().get(0).length];

        int length2 = BitmapUtil.getmLinkedList().size();
        for (int j = 0; j < length2; j++) {
            byte[] bytes1 = BitmapUtil.getmLinkedList().get(j);
            for (int i = 0; i < BitmapUtil.sBitmapHight; i++) {
                // Masking with 0xff reads the byte as unsigned, so the byte -56 becomes 200 and
                // the pixel becomes opaque gray (200, 200, 200).
                int anInt = bytes1[i] & 0x000000ff;
                colors[i * length2 + j] = Color.argb(255, anInt, anInt, anInt);
            }
        }
        // Width is the number of scan lines and height is sBitmapHight, matching the column layout
        // filled above.
        mRealBitmap = Bitmap.createBitmap(colors, BitmapUtil.getmLinkedList().size(), BitmapUtil.sBitmapHight,
                Bitmap.Config.ARGB_8888);
        if (mRealBitmap == null) {
            Log.i(TAG, "saveBitmap: 3");
            return;
        }
        FileOutputStream fos = null;
        try {
            // The file name joins the current time, formatted MM_dd_HH_mm_ss, with the selected
            // body-part label, so saves made in different seconds do not overwrite each other.
            File file = new File("/sdcard/1/" + DateUtil.getDate2String(System.currentTimeMillis(), "MM_dd_HH_mm_ss") +
                    "_" + mPlaceSpinner.getSelectedItem().toString() + ".png");
            fos = new FileOutputStream(file);
            // Quality 100 asks for the highest quality; flush and close follow before the path is
            // shown.
            mRealBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            ToastUtil.showToast(this, file.getAbsolutePath(), Toast.LENGTH_LONG);
        } catch (FileNotFoundException e) {
            Log.i(TAG, "saveBitmap: 1");
            e.printStackTrace();
        } catch (IOException e) {
            Log.i(TAG, "saveBitmap: 2");
            e.printStackTrace();
        }
    }

    private void writeAndFlush(String paht, byte[] content) {
        try {
            // Replaces the file at the path with exactly the given bytes.
            FileChannel fc = new FileOutputStream(paht).getChannel();
            fc.write(ByteBuffer.wrap(content));
            // force(true) makes the channel write both the data and the file metadata to storage
            // before it is closed. Failures are only printed.
            fc.force(true);
            fc.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取version
     */
    public void onGetVersionBtn(View view) {
        // On success, the reply is shown in a toast, the log and mTv; on failure, only the failed
        // result is toasted.
        BravolorDeviceManager.getInstance().getDeviceVersionInfo(new DeviceResultInterface<VersionMsg>() {
            @Override
            public void result(boolean success, VersionMsg msg) {
                if (success) {
                    ToastUtil.showToast(TestActivity.this, "result :" + success + " content" + msg.toString(), Toast.LENGTH_LONG);
                    LogUtil.i(msg.toString());
                    mTv.setText(msg.toString());
                } else {
                    ToastUtil.showToast(TestActivity.this, "result :" + success, Toast.LENGTH_LONG);
                }

            }
        });
    }

    /**
     * 获取flashId
     */
    public void onGetFlashId(View view) {
        // Unlike the version query, mTv is set from the reply before success is checked.
        BravolorDeviceManager.getInstance().getDeviceFlashId(new DeviceResultInterface<FlashMsg>() {
            @Override
            public void result(boolean success, FlashMsg msg) {
                mTv.setText(msg.toString());
                if (success) {
                    ToastUtil.showToast(TestActivity.this, "result :" + success + " content" + msg.toString(), Toast.LENGTH_LONG);
                    LogUtil.i(msg.toString());
                } else {
                    ToastUtil.showToast(TestActivity.this, "result :" + success, Toast.LENGTH_LONG);
                }

            }
        });
    }

    /**
     * 发送固件升级包
     */
    public void sendFirmwareAsset(Context context, String fileName) {
        // Reads the named asset in 256-byte blocks and sends each block as a firmware message over
        // OTGManager. A file of at most 256 bytes yields only the first block, with flag 16.
        FirmwareUpdateMsg firmwareUpdateMsg = new FirmwareUpdateMsg();
        firmwareUpdateMsg.setMsgId(BravolorDeviceManager.MSG_FIRMWARE);
        AssetManager am = context.getResources().getAssets();//获得该应用的AssetManager
        InputStream stream = null;
        try {
            stream = am.open(fileName);
            // cbuf holds the first block. cbuf1 is refilled by every later read.
            byte[] cbuf = new byte[256];
            byte[] cbuf1 = new byte[256];
            int read = stream.read(cbuf, 0, 256);
            // Flag 16 marks the first block. Later blocks get 0 while more of the file follows and
            // 1 for the last one. With a 600-byte file the blocks are 256 (16), 256 (0) and
            // 88 (1); with 512 bytes, 256 (16) and 256 (1).
            firmwareUpdateMsg.setFirmwareFlag((byte) 16);
            firmwareUpdateMsg.setContentArray(cbuf);
            mOTGManager.sendFimware(firmwareUpdateMsg);
            int count = 0;
            while ((read = stream.read(cbuf1, 0, 256)) > 0) {
                byte[] tmp = new byte[256];
                // cbuf1 is reused by the next read, so each message gets its own copy of the
                // block, the bytes read and zeros after them.
                System.arraycopy(cbuf1, 0, tmp, 0, read);
                FirmwareUpdateMsg firmwareUpdateMsg1 = new FirmwareUpdateMsg();
                firmwareUpdateMsg1.setMsgId(BravolorDeviceManager.MSG_FIRMWARE);
                // A block is marked as not last only when it is full and the stream still reports
                // bytes available; otherwise it gets the end flag.
                if (read == 256 && stream.available() > 0) {
                    firmwareUpdateMsg1.setFirmwareFlag((byte) 0);
                } else {
                    firmwareUpdateMsg1.setFirmwareFlag((byte) 1);
                }
                // 设置固件包
                firmwareUpdateMsg1.setContentArray(tmp);
                mOTGManager.sendFimware(firmwareUpdateMsg1);
                Log.i(TAG, "sendFirmwareAsset: " + read + ",count:" + count++);
            }
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void onfimware(View view) {
        // Sends the first FPGA image asset; onfimware1 sends the second through the same path.
        sendFirmwareAsset(this, "z1_ice40up_fpga_top_impl_1.bin");
    }

    public void onfimware1(View view) {
        sendFirmwareAsset(this, "z1_ice40up_fpga_top_impl_2.bin");
    }

    @Override
    public void onBlueConnected(BLEDevice device) {
        // Hides the "正在连接" progress dialog opened when a device was picked from the list.
        closeDialog();
        ToastUtil.showToast(this, device.getName() + "设备连接成功", Toast.LENGTH_LONG);
    }

    @Override
    public void disBlueConnected(BLEDevice device) {
        // Closes the same progress dialog on a disconnect, so a failed connect does not leave it
        // showing.
        closeDialog();
        ToastUtil.showToast(this, device.getName() + "设备断开连接", Toast.LENGTH_LONG);
    }

    @Override
    public void onFindBlueDevice(final List<BLEDevice> mBLEDevices) {
        // A fresh scan result replaces the previous list, so only one picker is shown at a time.
        if (deviceListDialog != null && deviceListDialog.isShowing()) {
            deviceListDialog.dismiss();
        }
        String[] string = new String[mBLEDevices.size()];
        for (int i = 0; i < string.length; i++) {
            // Each entry shows the name and, in parentheses, the address; the click index maps
            // back to the same position in mBLEDevices.
            string[i] = mBLEDevices.get(i).getName() + "(" + mBLEDevices.get(i).getAddress() + ")";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("发现设备，请选择连接的设备");
        builder.setItems(string, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Shows a progress dialog until onBlueConnected or disBlueConnected closes it,
                // then connects to the chosen device and dismisses the list.
                showDialog("正在连接");
                BravolorDeviceManager.getInstance().connectBlueDevice(mBLEDevices.get(which));
                dialog.dismiss();
            }
        });
        deviceListDialog = builder.create();
        deviceListDialog.show();
    }


    private void deelImage(int i, int j, Bitmap bitmap) {
    }

}
