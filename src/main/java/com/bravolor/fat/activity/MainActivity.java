/*
 * Runs a measurement screen for a USB device. On setup it obtains the D2xx driver, fills the
 * parameter spinners, and registers with the device manager singleton so that image frames arrive
 * in onMessage. Every RUN frame is shown, and at most every 200 ms its bytes go to the line view.
 * When BitmapUtil.frame reaches 150, a worker task runs MeasureDepth on the accumulated image and
 * posts the thickness through mHandler to showResult on the main thread. Button handlers send
 * spinner values to the device, switch the USB chip's EEPROM to FIFO, save captured columns, query
 * the device and stream firmware assets in 256-byte packets.
 */
package com.bravolor.fat.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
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
import com.bravolor.fat.adapt.ParamSpinnerAdapter;
import com.bravolor.fat.adapt.ParamStrSpinnerAdapter;
import com.bravolor.fat.entity.BitmapMsg;
import com.bravolor.fat.entity.DeviceMsg;
import com.bravolor.fat.entity.FirmwareUpdateMsg;
import com.bravolor.fat.entity.FlashMsg;
import com.bravolor.fat.entity.ResultMsg;
import com.bravolor.fat.entity.VersionMsg;
import com.bravolor.fat.interfaces.DeviceResultInterface;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.fat.manager.BravolorDeviceManager;
import com.bravolor.fat.manager.OTGManager;
import com.bravolor.fat.utils.ArrayUtil;
import com.bravolor.fat.utils.BitmapUtil;
import com.bravolor.fat.utils.DateUtil;
import com.bravolor.fat.utils.SPUtil;
import com.bravolor.fat.utils.ThreadUtils;
import com.bravolor.fat.utils.ToastUtil;
import com.bravolor.fat.widget.LineView;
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
 * Registered as the DeviceInterface, so the manager calls onConnected, onMessage and
 * onDisconnected here; it is also the item listener of every numeric spinner, though those
 * callbacks do nothing.
 */
public class MainActivity extends BaseActivity implements AdapterView.OnItemSelectedListener, BravolorDeviceManager.DeviceInterface {

    private static final String TAG = "MainActivity";

    private Spinner mC0Spinner, mC1Spinner, mC2Spinner, mC3Spinner, mC4Spinner, mC5Spinner;
    private Spinner mC7Spinner;
    private LineView mLineView;
    private OTGManager mOTGManager;
    private LinkedList<byte[]> mLinkedList = new LinkedList<>();

    private static final String ACTION_USB_PERMISSION = "com.template.USB_PERMISSION";
    private static final String ACTION_USB_DETACHED_PERMISSION = "android.hardware.usb.action.USB_DEVICE_DETACHED";
    private static final String ACTION_USB_DEVICE_ATTACHED = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
    private Spinner mPlaceSpinner;
    /**
     * mRealBitmap holds the last grayscale image built by saveBitmap from the captured columns.
     */
    private Bitmap mBitmap;private Bitmap mRealBitmap;

    private String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private ImageView mIv;
    private File file;
    private MeasureDividingRuleView mScaleView;
    private Queue<String> mStrings = new ArrayDeque<>();
    private BitmapMsg.State mState = BitmapMsg.State.RUN;
    StringBuffer depthBuffer = new StringBuffer();
    StringBuffer gainBuffer = new StringBuffer();
    StringBuffer cutPointBuffer = new StringBuffer();
    StringBuffer dynamicBuffer = new StringBuffer();
    StringBuffer lineNumBuffer = new StringBuffer();
    StringBuffer sendCycleBuffer = new StringBuffer();
    StringBuffer valuesBuffer = new StringBuffer();
    StringBuffer flashBuffer = new StringBuffer();
    StringBuffer pulseWidthBuffer = new StringBuffer();
    StringBuffer logBuffer = new StringBuffer();


    private TextView mTv;

    /**
     * MEASURE_RESULT carries a thickness of 1 or less and is shown without an image;
     * MEASURE_RESULT_END carries a scaled thickness and the measured bitmap.
     */
    private static final int MEASURE_RESULT = 2;
    private static final int MEASURE_RESULT_END = 3;
    private Button mBtnOcxo;

    /**
     * Static and shared by onStart, initGetData and StartEEpromWrite; it stays null when
     * getInstance throws, and StartEEpromWrite retries it in that case.
     */
    public static D2xxManager ftD2xx = null;  //ftD2XX变量声明


    @Override
    public void onStart() {
        super.onStart();
        // Rescans every time the activity starts, so a device attached while it was stopped is
        // listed (when the driver was obtained).
        if (ftD2xx != null)
            ftD2xx.createDeviceInfoList(this); // 扫描端口
    }

    @Override
    protected void initGetData() {
        try {
            // If getInstance throws, ftD2xx stays null and the following calls are skipped.
            ftD2xx = D2xxManager.getInstance(this);  //获取D2xx实例
        } catch (D2xxManager.D2xxException ex) {

            ex.printStackTrace();
        }
        // Runs only when the driver was obtained; a false return is only logged and setup
        // continues.
        if (ftD2xx != null && !ftD2xx.setVIDPID(0x0403, // 修改VID PID
                0xada1))
            Log.i("ftd2xx-java", "setVIDPID Error");

        // The string built here is "0" + "0013" + "00000000" = "0001300000000", and it is only
        // logged.
        String string = "0" + String.format("%04x", 0x13) + String.format("%08x", 0);
        Log.i(TAG, "initGetData: " + string);
        // 屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mScaleView = findViewById(R.id.scale_view);
        mPlaceSpinner = findViewById(R.id.sp_place);
        mTv = findViewById(R.id.tv);
        mIv = findViewById(R.id.iv);
        mLineView = findViewById(R.id.lineView);
        mBtnOcxo = findViewById(R.id.btn_ocxo);
        mBtnOcxo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scale view's ocxo decides the toggle: 32 becomes 16, and any other value
                // becomes 32. Both views, the button text and the stored "ocxo" preference are
                // updated together.
                if (mScaleView.getOcxo() == 32) {
                    mLineView.setOcxo(16);
                    mScaleView.setOcxo(16);
                    mBtnOcxo.setText("16M");
                    SPUtil.saveInt(mContext, "ocxo", 16);
                } else {
                    mLineView.setOcxo(32);
                    mScaleView.setOcxo(32);
                    mBtnOcxo.setText("32M");
                    SPUtil.saveInt(mContext, "ocxo", 32);
                }

                // Reconfigures MeasureDepth with the current depth selection and the new ocxo, so
                // later measurements use the new setting.
                MeasureDepth.ParaSet(Integer.parseInt(mC0Spinner.getSelectedItem().toString()), mScaleView.getOcxo());
            }
        });
        // Asks for the storage permissions with request code 0; the boolean result is not used
        // here, so file saving can fail until they are granted.
        isPermissionsAllGranted(0);

        // Starting values 3 and 32; the ocxo button and c2 replace them later, and so does each
        // measurement task.
        MeasureDepth.ParaSet(3, 32);

        // Must run before the line view's setDepth at the end of this method, because it assigns
        // mC0Spinner.
        initSpinner();

        mOTGManager = BravolorDeviceManager.getInstance().getOTGManager();
        // From here on, device frames reach onMessage.
        BravolorDeviceManager.getInstance().registerDeviceInterface(this);

        // The line view starts at 32 even when initSpinner applied a stored ocxo of 16 to the
        // scale view and the button.
        mLineView.setOcxo(32);
        mLineView.setDepth(Integer.parseInt(mC0Spinner.getSelectedItem().toString()));
    }

    /**
     * The thickness text is updated in every case, but the image view is replaced only when run is
     * true, which happens only for MEASURE_RESULT_END.
     */
    private void showResult(BitmapMsg c, boolean run) {
        float fatthickness = c.getFatThickness();
        Log.i(TAG, "=============showResult=fatthickness" + fatthickness);

        mTv.setText("当前测量的值为：" + fatthickness + " mm");
        if (run) {
            mIv.setImageBitmap(c.getBitmap());
        }
    }

    public void initSpinner() {
        // The stored ocxo defaults to 32 when it was never saved.
        mScaleView.setOcxo(SPUtil.getInt(mContext, "ocxo", 32));
        mBtnOcxo.setText(SPUtil.getInt(mContext, "ocxo", 32) + "M");
        mC0Spinner = findViewById(R.id.sp_c0);
        mC1Spinner = findViewById(R.id.sp_c1);
        mC2Spinner = findViewById(R.id.sp_c2);
        mC3Spinner = findViewById(R.id.sp_c3);
        mC4Spinner = findViewById(R.id.sp_c4);
        mC5Spinner = findViewById(R.id.sp_c5);
        mC7Spinner = findViewById(R.id.sp_c7);
        // Each spinner lists start..end inclusive with a preselected value; for example,
        // mC1Spinner lists 20..40 with 30 selected, and the depth spinner preselects the
        // configured current device depth.
        initSpinner(mC0Spinner, 2, 3, FatConfigManager.getInstance().getCurDeviceDepth());
        initSpinner(mC1Spinner, 20, 40, 30);
        initSpinner(mC2Spinner, 0, 16, 8);
        initSpinner(mC3Spinner, 0, 90, 35);
        initSpinner(mC4Spinner, 0, 512, 312);
        initSpinner(mC5Spinner, 3, 10, 3);
        initSpinner(mC7Spinner, 4, 6, 4);
        initPlaceSpinner(mPlaceSpinner);
        mScaleView.setInit(mIv.getWidth(), mIv.getHeight(), Integer.parseInt(mC0Spinner.getSelectedItem().toString()));
    }

    @Override
    public void onConnected() {
        Toast.makeText(this, "已经连接", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onMessage(DeviceMsg deviceMsg) {
        // Only MSG_IMAGE messages are handled; all other message ids are ignored.
        if (deviceMsg.getMsgId() == BravolorDeviceManager.MSG_IMAGE) {
            BitmapMsg bitmapMsg = (BitmapMsg) deviceMsg;
            switch (bitmapMsg.getState()) {
                case RUN:
                    mIv.setImageBitmap(bitmapMsg.getBitmap());

                    long curTime = System.currentTimeMillis();
                    // Throttles the line view to one update per 200 ms. curFrashTime starts at 0,
                    // so the first frame always passes. After an update at 1000 ms, a frame at
                    // 1150 is skipped and one at 1250 is accepted.
                    if (curTime - curFrashTime > 200) {
                        curFrashTime = curTime;
                        mLineView.setDepth(Integer.parseInt(mC0Spinner.getSelectedItem().toString()));

                        byte[] contentArray = deviceMsg.getContentArray();
                        StringBuffer stringBuffer = new StringBuffer();
                        // Bytes are read as unsigned, so -1 becomes "255,"; the string keeps a
                        // trailing comma.
                        for (int i = 0; i < contentArray.length; i++) {
                            stringBuffer.append((contentArray[i] & 0xFF) + ",");
                        }
                        mLineView.setValuesArray(stringBuffer.toString());
                    }
                    break;
                case START:
                    mScaleView.setInit(mIv.getWidth(), mIv.getHeight(), Integer.parseInt(mC0Spinner.getSelectedItem().toString()));
                    break;
                case END:
                    // END clears BitmapUtil's frame counter and list, so the measurement check
                    // below does not fire on this message.
                    BitmapUtil.frame = 0;
                    BitmapUtil.initList();
                    break;
                default:
                    break;
            }
            LogUtil.i("===============");
            // The counter is reset before the task is queued, so following frames cannot start
            // another measurement until it climbs back to 150.
            if (BitmapUtil.frame >= 150) {
                BitmapUtil.frame = 0;

                ThreadUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap realbitmap = BitmapUtil.getImageOneDimensional();
                        // This passes a fixed 32, unlike the ocxo button and c2, which pass the
                        // scale view's ocxo.
                        MeasureDepth.ParaSet(Integer.parseInt(mC0Spinner.getSelectedItem().toString()), 32);
                        int[] drawResult = MeasureDepth.DrawBitmap(realbitmap, BitmapUtil.bytePx, FatConfigManager.getInstance().getCurBodyPositionIndex());


                        // The measurement task reads the spinner selection from the worker thread
                        // that ThreadUtils provides.
                        float depth = FatConfigManager.getInstance().getAlgoDepth(32, Integer.parseInt(mC0Spinner.getSelectedItem().toString()));

                        float thickness = drawResult[0];
                        Message message = new Message();
                        BitmapMsg bitmapMsgt = new BitmapMsg();

                        // Results of 1 or less count as no measurement, and the message carries
                        // the raw value without a bitmap.
                        if (thickness > 1) {
                            int[] avgArray = ArrayUtil.getAvgArray(drawResult);

                            // Scales the row count from drawResult[0] by depth over the bitmap
                            // height. For example, 120 rows with a depth of 40 and a height of 480
                            // give 120*40/480 = 10.
                            thickness = thickness * depth / BitmapUtil.sBitmapHight;
                            Log.i(TAG, "======measureResult===end run: fatthickness1:" + thickness);

                            BitmapUtil.frame = 0;

                            bitmapMsgt.setBitmap(realbitmap);
                            bitmapMsgt.setFatThickness(thickness);
                            bitmapMsgt.setArray(avgArray);

                            message.what = MEASURE_RESULT_END;
                            message.obj = bitmapMsgt;
                        } else {
                            message.obj = bitmapMsgt;
                            bitmapMsgt.setFatThickness(thickness);
                            message.what = MEASURE_RESULT;
                        }
                        // The handler runs showResult on the thread it was created on, which is
                        // the main thread because the field is set when the activity is
                        // constructed.
                        mHandler.sendMessage(message);

                    }
                });

            }
        }
    }

    @Override
    public void onDisconnected(int code, String reason) {
        Toast.makeText(this, "已经断开", Toast.LENGTH_SHORT).show();
    }


    /**
     * Holds the time in milliseconds of the last line view update, and 0 before the first one.
     */
    private long curFrashTime;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MEASURE_RESULT) {
                showResult((BitmapMsg) msg.obj, false);
            } else if (msg.what == MEASURE_RESULT_END) {
                showResult((BitmapMsg) msg.obj, true);
            }
        }
    };

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    private void initPlaceSpinner(Spinner sp) {
        String[] places = {"大腿", "腰", "手臂"};
        sp.setAdapter(new ParamStrSpinnerAdapter(this, places));
    }

    /**
     * Fills the array with start..end and turns curParam from a value into its index. For example,
     * start 20 with curParam 30 gives index 10. If curParam is outside the range, curV keeps
     * curParam and is used as the index as it is.
     */
    public void initSpinner(Spinner sp, int start, int end, int curParam) {
        int[] arrC0;
        int count, j, curV = curParam;
        count = end - start + 1;
        arrC0 = new int[count];
        j = 0;

        for (int i = start; i <= end; i++) {
            arrC0[j++] = i;
            if (curV == i) {
                curV = j - 1;
            }
        }

        sp.setAdapter(new ParamSpinnerAdapter(this, arrC0));
        sp.setOnItemSelectedListener(this);
        sp.setSelection(curV);
    }

    /**
     * Returns true below API 23 or when every listed permission is already granted. Otherwise it
     * requests only the denied ones and returns false right away, before the user answers.
     */
    private boolean isPermissionsAllGranted(int code) {
        //系统版本低于23时无需动态申请，直接返回true
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        List<String> deniedPermission = new ArrayList<>();
        for (int i = 0; permissions != null && i < permissions.length; i++) {
            if (checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                deniedPermission.add(permissions[i]);
            }
        }

        int size = deniedPermission.size();
        if (size == 0) {
            return true;
        }

        //申请所有未授予的权限
        String[] array = new String[size];
        deniedPermission.toArray(array);
        requestPermissions(array, code);

        return false;
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_main;
    }

    public boolean isConnect() {
        return BravolorDeviceManager.getInstance().isConnect();
    }

    /**
     * Sends the selected depth; only on a successful reply are the scale and line views
     * re-initialised with that depth.
     */
    public void c0(View view) {
        BravolorDeviceManager.getInstance().setDeviceDepth(Integer.parseInt(mC0Spinner.getSelectedItem().toString()), new DeviceResultInterface<ResultMsg>() {
            @Override
            public void result(boolean result, ResultMsg resultMsg) {
                if (result) {
                    mScaleView.setInit(mIv.getWidth(), mIv.getHeight(), Integer.parseInt(mC0Spinner.getSelectedItem().toString()));
                    mLineView.setDepth(Integer.parseInt(mC0Spinner.getSelectedItem().toString()));
                    Toast.makeText(MainActivity.this, "设置成功" + resultMsg.toString(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MainActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    public void c1(View view) {
        // Sends the selected gain value and only reports the device's reply.
        BravolorDeviceManager.getInstance().setDeviceGain(Integer.parseInt(mC1Spinner.getSelectedItem().toString()), new DeviceResultInterface<ResultMsg>() {
            @Override
            public void result(boolean result, ResultMsg resultMsg) {
                if (result) {
                    Toast.makeText(MainActivity.this, "设置成功" + resultMsg.toString(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MainActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops the manager from calling back into this destroyed activity.
        BravolorDeviceManager.getInstance().unregisterDeviceInterface(this);

    }

    public void startEayTest(View view) {
        // Launches a further instance of this same activity.
        startActivity(new Intent(this, MainActivity.class));
    }

    public void c2(View view) {
        // Reconfigures MeasureDepth locally before sending the cut point, so the local change
        // holds even if the device rejects the value.
        MeasureDepth.ParaSet(Integer.parseInt(mC0Spinner.getSelectedItem().toString()), mScaleView.getOcxo());
        BravolorDeviceManager.getInstance().setDeviceCutPoint(Integer.parseInt(mC2Spinner.getSelectedItem().toString()), new DeviceResultInterface<ResultMsg>() {
            @Override
            public void result(boolean result, ResultMsg resultMsg) {
                if (result) {
                    Toast.makeText(MainActivity.this, "设置成功" + resultMsg.toString(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MainActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void c3(View view) {
        // Sends the selected dynamic value; the reply only produces a toast.
        BravolorDeviceManager.getInstance().setDeviceDynamic(Integer.parseInt(mC3Spinner.getSelectedItem().toString()), new DeviceResultInterface<ResultMsg>() {
            @Override
            public void result(boolean result, ResultMsg resultMsg) {
                if (result) {
                    Toast.makeText(MainActivity.this, "设置成功" + resultMsg.toString(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MainActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void c4(View view) {
        // Sends the selected line count; no local view state changes.
        BravolorDeviceManager.getInstance().setDeviceLineNum(Integer.parseInt(mC4Spinner.getSelectedItem().toString()), new DeviceResultInterface<ResultMsg>() {
            @Override
            public void result(boolean result, ResultMsg resultMsg) {
                if (result) {
                    Toast.makeText(MainActivity.this, "设置成功" + resultMsg.toString(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MainActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void c5(View view) {
        // Sends the selected send-cycle value; the reply only produces a toast.
        BravolorDeviceManager.getInstance().setDeviceSendCycle(Integer.parseInt(mC5Spinner.getSelectedItem().toString()), new DeviceResultInterface<ResultMsg>() {
            @Override
            public void result(boolean result, ResultMsg resultMsg) {
                if (result) {
                    Toast.makeText(MainActivity.this, "设置成功" + resultMsg.toString(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MainActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void c7(View view) {
        // Sends the selected pulse width; the reply only produces a toast.
        BravolorDeviceManager.getInstance().setDevicePulseWidth(Integer.parseInt(mC7Spinner.getSelectedItem().toString()), new DeviceResultInterface<ResultMsg>() {
            @Override
            public void result(boolean result, ResultMsg resultMsg) {
                if (result) {
                    Toast.makeText(MainActivity.this, "设置成功" + resultMsg.toString(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MainActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void onStopBtn(View view) {
        // Stops the OTG session; onStartBtn reopens the USB device through the same manager.
        mOTGManager.closeSession();
    }

    public void onFifoBtn(View view) {
        StartEEpromWrite();
    }


    /**
     * Rebuilds the device list and opens only the device at index 0. It then rewrites the EEPROM
     * for FIFO, resets the device and closes it. Each failure path shows a toast and returns
     * before the device is opened.
     */
    public void StartEEpromWrite() {
        int devCount = 0;

        if (MainActivity.ftD2xx == null) {
            try {
                MainActivity.ftD2xx = D2xxManager.getInstance(this);
            } catch (D2xxManager.D2xxException e) {
                e.printStackTrace();
            }
            if (ftD2xx == null) {

                Toast.makeText(MainActivity.this, "设备未获取到，请重新开打", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        devCount = ftD2xx.createDeviceInfoList(MainActivity.this);
        if (devCount <= 0) {
            Toast.makeText(MainActivity.this, "未发现设备节点", Toast.LENGTH_SHORT).show();
            return;
        }
        ftDevice = MainActivity.ftD2xx.openByIndex(MainActivity.this, 0);
        if (ftDevice == null) {
            Toast.makeText(MainActivity.this, "设备未获取到，请重新开打", Toast.LENGTH_SHORT).show();
            return;
        }
        FT_EEPROM t_eeprom = ftDevice.eepromRead();
        if (t_eeprom == null) {
            Toast.makeText(MainActivity.this, "Not supported device", Toast.LENGTH_LONG).show();
        } else {
            // 将232H芯片切换为FIFO模式
            FT_EEPROM_232H my_eeprom = (FT_EEPROM_232H) t_eeprom;
            my_eeprom.FIFO = true;
            my_eeprom.UART = false;

            ftDevice.eepromWrite(my_eeprom);
        }

        // The reset runs even when the EEPROM read returned null, and the toast reports only the
        // reset result, not whether the write succeeded.
        boolean resetDevice = ftDevice.resetDevice();
        Log.i(TAG, "StartEEpromWrite: " + resetDevice);
        ftDevice.close();
        if (resetDevice)
            Toast.makeText(MainActivity.this, "切换成功------" + resetDevice, Toast.LENGTH_LONG).show();

        else
            Toast.makeText(MainActivity.this, "切换失败------" + resetDevice, Toast.LENGTH_LONG).show();

    }

    /**
     * Holds the opened device only for the length of StartEEpromWrite, which closes it before
     * returning.
     */
    FT_Device ftDevice = null;


    public void onStartBtn(View view) {
        mOTGManager.initUsbDevice();
    }

    public void onSaveFileBtn(View view) {
        // The image is saved first, and then the same captured list is written as raw bytes.
        saveBitmap();

        // 按列存放的采集数据转置为按行写入文件
        byte[] cacheBuffer = new byte[BitmapUtil.getmLinkedList().size() * 480];
        int mCaptureCount = BitmapUtil.getmLinkedList().size();
        for (int i = 0; i < mCaptureCount; i++) {
            byte[] valuesByte = BitmapUtil.getmLinkedList().get(i);
            // Each captured array is one 480-byte column, and the output is row-major. With 3
            // captures, byte 5 of capture 2 lands at 5*3+2 = 17. Every entry must hold at least
            // 480 bytes.
            for (int j = 0; j < 480; j++) {
                cacheBuffer[j * mCaptureCount + i] = valuesByte[j];
            }
        }
        // Overwrites the same fixed file on every save, and the /sdcard/1 folder must already
        // exist.
        writeAndFlush("/sdcard/1/1.txt", cacheBuffer);
    }

    public void saveBitmap() {
        // The count toast appears even when nothing was captured, and the early return follows it.
        ToastUtil.showToast(this, BitmapUtil.getmLinkedList().size() + "===", Toast.LENGTH_LONG);

        if (BitmapUtil.getmLinkedList().size() == 0) {
            return;
        }
        byte[] tmp = BitmapUtil.getmLinkedList().get(0);

        // The buffer size comes from the first entry's length, while the loops always read 480
        // bytes per entry.
        int[] pix = new int[BitmapUtil.getmLinkedList().size() * tmp.length];

        int len = BitmapUtil.getmLinkedList().size();
        for (int i = 0; i < len; i++) {
            byte[] bytes = BitmapUtil.getmLinkedList().get(i);
            for (int j = 0; j < 480; j++) {
                byte b = bytes[j];

                // Each byte becomes an opaque gray pixel with equal red, green and blue; for
                // example, 0x80 gives gray 128.
                int colorDevice = b & 0x000000FF;
                int alpha = 255;
                int red = colorDevice;
                int green = colorDevice;
                int blue = colorDevice;

                pix[j * len + i] = Color.argb(alpha, red, green, blue);
            }
        }

        // The width is the number of captures and the height is 480, matching the pix[j * len + i]
        // layout of row j, column i.
        mRealBitmap = Bitmap.createBitmap(pix, BitmapUtil.getmLinkedList().size(), 480, Bitmap.Config.ARGB_8888);
        if (mRealBitmap == null) {
            Log.i(TAG, "saveBitmap: 3");
            return;
        }

        try {
            // The file name combines the MM_dd_HH_mm_ss timestamp with the selected place text;
            // the bitmap is compressed as JPEG at quality 100.
            File file = new File("/sdcard/1/" + DateUtil.getDate2String(System.currentTimeMillis(), "MM_dd_HH_mm_ss") + "_" + mPlaceSpinner.getSelectedItem().toString() + ".png");
            FileOutputStream fos = new FileOutputStream(file);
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

    /**
     * Writes the whole buffer through the file channel. force(true) pushes content and metadata to
     * storage before closing, and any failure is only printed.
     */
    private void writeAndFlush(String filepath, byte[] data) {
        FileChannel fc;
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(filepath);
            fc = fos.getChannel();

            fc.write(ByteBuffer.wrap(data));
            fc.force(true);

            fc.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void onGetVersionBtn(View view) {
        BravolorDeviceManager.getInstance().getDeviceVersionInfo(new DeviceResultInterface<VersionMsg>() {
            @Override
            public void result(boolean result, VersionMsg resultMsg) {
                if (result) {
                    ToastUtil.showToast(MainActivity.this, "result :" + result + " content" + resultMsg.toString(), Toast.LENGTH_LONG);
                    LogUtil.i(resultMsg.toString());
                } else {
                    ToastUtil.showToast(MainActivity.this, "result :" + result, Toast.LENGTH_LONG);

                }
            }
        });
    }

    public void onGetFlashId(View view) {
        BravolorDeviceManager.getInstance().getDeviceFlashId(new DeviceResultInterface<FlashMsg>() {
            @Override
            public void result(boolean result, FlashMsg resultMsg) {
                if (result) {
                    ToastUtil.showToast(MainActivity.this, "result :" + result + " content" + resultMsg.toString(), Toast.LENGTH_LONG);
                    LogUtil.i(resultMsg.toString());
                } else {
                    ToastUtil.showToast(MainActivity.this, "result :" + result, Toast.LENGTH_LONG);

                }
            }
        });
    }

    /**
     * Streams the asset in 256-byte packets through mOTGManager. The first read is sent with flag
     * 0x10. Each later chunk goes into its own zero-padded 256-byte array, with flag 0 when it is
     * full and available() reports more data, and flag 1 otherwise.
     */
    public void sendFirmwareAsset(Context context, String name) {
        InputStream file = null;


        FirmwareUpdateMsg sFirmwareUpdateMsg = new FirmwareUpdateMsg();
        sFirmwareUpdateMsg.setMsgId(BravolorDeviceManager.MSG_FIRMWARE);


        AssetManager asset = context.getResources().getAssets();

        try {
            file = asset.open(name);
            byte[] buf = new byte[256];
            byte[] bufTmp = new byte[256];

            // 第一包固件数据以0x10标记
            int length = file.read(buf, 0, 256);
            sFirmwareUpdateMsg.setFirmwareFlag((byte) 0x10);
            sFirmwareUpdateMsg.setContentArray(buf);
            mOTGManager.sendFimware(sFirmwareUpdateMsg);

            int count = 0;
            // For a 600-byte asset this sends 256 bytes flagged 0x10, then 256 bytes flagged 0,
            // then 88 bytes padded to 256 and flagged 1. An asset of 256 bytes or less sends only
            // the 0x10 packet.
            while ((length = file.read(bufTmp, 0, 256)) > 0) {
                byte[] buf2 = new byte[256];
                System.arraycopy(bufTmp, 0, buf2, 0, length);
                FirmwareUpdateMsg firmwareUpdateMsg = new FirmwareUpdateMsg();
                firmwareUpdateMsg.setMsgId(BravolorDeviceManager.MSG_FIRMWARE);
                // 文件的最后一包(不足256字节或恰好读完)标记为最后一包
                if (length == 256 && file.available() > 0) {
                    firmwareUpdateMsg.setFirmwareFlag((byte) 0);
                } else {
                    firmwareUpdateMsg.setFirmwareFlag((byte) 1);
                }

                firmwareUpdateMsg.setContentArray(buf2);
                mOTGManager.sendFimware(firmwareUpdateMsg);
                Log.i(TAG, "sendFirmwareAsset: " + length + ",count:" + count);
                count++;
            }

            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public void onfimware(View view) {
        // Sends the first bundled FPGA image asset; onfimware1 sends the second one.
        sendFirmwareAsset(this, "z1_ice40up_fpga_top_impl_1.bin");
    }

    public void onfimware1(View view) {
        sendFirmwareAsset(this, "z1_ice40up_fpga_top_impl_2.bin");
    }
}
