/*
 * Wraps one native GLES view that turns raw frame bytes into a rendered image. It prepares license
 * files on external storage, creates or adopts the view, and sizes a shared output bitmap, G_bmp.
 * It then forwards frames and parameter changes to the view. Most native calls are posted with
 * queueEvent so they run on the view's own thread, and each result bitmap is pushed to the device
 * manager singleton through receiveImageData. The expected order is setGLES3View (or
 * createGLES3View), then initOdsContext, then drawing calls, and finally destroy, which nulls
 * mView so that already-queued events can detect it and stop.
 */
package com.bravolor.sdk.manager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Environment;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bravolor.sdk.R;
import com.bravolor.sdk.util.BitmapUtil;
import com.bravolor.sdk.util.ByteUtil;
import com.bravolor.sdk.util.DateUtil;
import com.bravolor.sdk.util.FileUtil;
import com.bravolor.sdk.util.NetUtil;
import com.bravolor.sdk.util.SharedPreferencesUtil;
import com.bravolor.sdk.util.ThreadUtils;
import org.xutils.common.util.LogUtil;
import org.xutils.x;
import com.ondemandsoft.gles3jni.GLES3JNI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class OdsAlgolManager {


    public static final String SAVE_ORIGINAL_DATA_KEY = "SAVE_ORIGINAL_DATA";
    /**
     * 单例锁
     */
    private static Object obj = new Object();

    private static OdsAlgolManager odsAlgolManager;
    /**
     * Static flag set to true by both setGLES3View overloads and overwritten by setSupport;
     * isSupportOdsAlgo reports it.
     */
    public static boolean isSupport;
    /**
     * Becomes true on each drawBitmap call and false in destroy. setSetThreshold refreshes the
     * result image only while it is true.
     */
    private static boolean isDataComplete = false;
    /**
     * Allocated only in initOdsContext, so that method must run before any draw or result call
     * fills this bitmap.
     */
    Bitmap G_bmp;

    private GLES3JNI mView;
    Bitmap.Config conf = Bitmap.Config.ARGB_8888;
    /**
     * Read from SharedPreferences in createGLES3View. When true, every frame drawn by drawBitmap
     * is also written to storage as raw bytes and as a bitmap.
     */
    private boolean isSupportOriginalSave = false;

    // ROI 曲线参数，默认值
    private int[] roi_curve;
    private int thresholdValue;
    private int lightAngleValue;
    private int directionValue;

    {
        // Instance initializer giving the ten-element default curve. setRoiCurve(...) replaces the
        // whole array rather than editing it.
        roi_curve = new int[]{640, 480, 0, 170, 200, 640, 0, 0, 0, 0};
    }

    /**
     * Lazy singleton: the null check is repeated inside the lock so two racing callers create only
     * one instance.
     */
    public static OdsAlgolManager getInstance() {
        if (odsAlgolManager == null) {
            synchronized (obj) {
                if (odsAlgolManager == null) {
                    odsAlgolManager = new OdsAlgolManager();
                }
            }
        }
        return odsAlgolManager;
    }

    public void createGLES3View(Context context) {
        isSupportOriginalSave = SharedPreferencesUtil.getBoolean(context, SAVE_ORIGINAL_DATA_KEY, false);
        // If the old license file exists, deleting it also destroys any current view, so the check
        // further down builds a fresh one.
        File oldOdsFile = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.ek/system1.bin");

        File licenseFile = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.ek/android_sl_day_v2.bin");
        if (FileUtil.isFileExists(oldOdsFile)){ // 删除旧License
            FileUtil.deleteFile(oldOdsFile);
            if (mView != null){
                mView.ODS4DAPI_Destroy();
                mView = null;
            }

        }
        if (FileUtil.isFileExists(licenseFile)){
            // Cutoff is now minus 432,000,000 ms, which is five days; the product still fits in an
            // int. A license last modified at or before the cutoff is deleted.
            long fiveDaysTimesTamp = System.currentTimeMillis() - 1000*60*60*24*5;
            long lastModified =  licenseFile.lastModified();

            if (lastModified <= fiveDaysTimesTamp){ // 删除旧日期的License
                FileUtil.deleteFile(licenseFile);
            }

        }

        // An existing view is reused, so repeated calls keep one native instance unless the
        // old-file branch cleared it.
        if (mView == null) {
            mView = new GLES3JNI(context);
        }



    }

    public void setGLES3View(View ods) {
        // Adopts a view built elsewhere; the cast throws ClassCastException if it is not a
        // GLES3JNI.
        mView = (com.ondemandsoft.gles3jni.GLES3JNI) ods;
        isSupport = true;

    }

    public void setGLES3View(ViewGroup root_layout, Context context) {
        // The license is copied before the view is created, then the view is attached to fill the
        // parent.
        initLicenseFile(x.app(),false);
        createGLES3View(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mView.setLayoutParams(layoutParams);
        root_layout.addView(mView);
        isSupport = true;
    }

    /**
     * 从assets目录获取License 生成到本地
     */
    public void initLicenseFile(Context context,boolean reBuild){
        FileUtil.createOrExistsDir(Environment.getExternalStorageDirectory().getAbsolutePath() +
                "/Android/data/com.ek");
        String licenceFilePath =
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/android_sl_v2.xml";
        // Copies only when the file is missing, unless reBuild forces it. An IOException is
        // printed and swallowed.
        if (!new File(licenceFilePath).exists() || reBuild) {
            try {
                org.xutils.common.util.IOUtil.copy(context.getResources().getAssets()
                        .open("android_sl_v2.xml"), new java.io.FileOutputStream(licenceFilePath));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }


    public GLES3JNI getmView() {
        return mView;
    }

    public void initOdsContext(Activity activity, int width, int height) {
        if (mView == null) {
            return;
        }
        Display display = activity.getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        // Clamps the size to the display, then rounds each side down to a multiple of 4. For
        // example, 1083x2340 on a larger screen becomes 1080x2340, because 1083 % 4 = 3.
        if (width > size.x) {
            width = size.x;
        }

        if (height > size.y) {
            height = size.y;
        }
        // 对限制的大小向下取整至4的倍数。
        int w_4 = width % 4;
        if (w_4 != 0) {
            width -= w_4;
        }

        int h_4 = height % 4;
        if (h_4 != 0) {
            height -= h_4;
        }
        LogUtil.i  ("====test==============w="+width+" ===h="+height);
        // The bitmap and the native context are created with the same adjusted size, so drawn
        // results match the bitmap.
        G_bmp = Bitmap.createBitmap(width, height, conf);
        mView.ODS4DAPI_Create(0, 0, width, height);
        mView.queueEvent(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public void drawBitmap(final byte[] data) {
        if (mView == null) {
            return;
        }
        // Set on the caller's thread before queuing, so a threshold change arriving right after
        // also refreshes the image.
        isDataComplete = true;
        mView.queueEvent(new Runnable() {
            @Override
            public void run() {
                // destroy may have run since this event was queued
                if (mView == null) return;
                mView.ODS4DAPI_DrawBitmap(G_bmp, data);
                if (isSupportOriginalSave){
                    // The timestamp string serves as the shared file name for both the raw bytes
                    // and the bitmap copy.
                    String fileName = DateUtil.date2LongStr(new Date());
                    ByteUtil.writeBytesToFile(data,fileName);
                    BitmapUtil.saveFileByBitmap(G_bmp,fileName);
                }

                // Forwarding happens on the GL thread after the native draw has filled G_bmp.
                BravolorDeviceManager.getInstance().receiveImageData(G_bmp);
            }
        });
    }

    public int getLightAngleValue() {
        return lightAngleValue;
    }

    public int getThresholdValue() {
        return thresholdValue;
    }

    public int getDirectionValue() {
        return directionValue;
    }

    public int[] getRoi_curve() {
        // Returns the live array, not a copy; changing it alters what setRoiCurve() and
        // setRoiCurveAndDrawBitmap send next.
        return roi_curve;
    }

    public void setRoiCurve(
            final int roiValue0,
            final int roiValue1,
            final int roiValue2,
            final int roiValue3,
            final int roiValue4,
            final int roiValue5,
            final int roiValue6,
            final int roiValue7,
            final int roiValue8,
            final int roiValue9) {
        // The field is replaced right away, but the queued event reads it only when it runs. If
        // two calls come quickly, both events send the newer array.
        roi_curve = new int[]{roiValue0, roiValue1, roiValue2, roiValue3, roiValue4 ,roiValue5 ,roiValue6,roiValue7 ,roiValue8 ,roiValue9  };
        if (mView == null) {
            return;
        }
        mView.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (mView == null) return;
                mView.ODS4DAPI_SetRoiCurve(roi_curve);
            }
        });
    }

    /**
     * 以当前保存的ROI参数重新设置ROI区域
     */
    public void setRoiCurve() {
        // Resends the stored curve, for example after the view's context has been recreated.
        if (mView == null) {
            return;
        }
        mView.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (mView == null) return;
                mView.ODS4DAPI_SetRoiCurve(roi_curve);
            }
        });
    }




    /**
     * 设置ROI初始几何位置
     */
    public void setRoiInitGeometry(int roi_x, int roi_y, float roi_ws, float roi_hs) {
        if (mView == null) {
            return;
        }
        // Unlike most setters, this calls native code directly on the caller's thread instead of
        // queuing.
        mView.ODS4DAPI_SetRoiInitGeometry(roi_x, roi_y, roi_ws, roi_hs);
    }

    /**
     * 设置是否支持ODS
     *
     * @param support
     */
    public void setSupport(boolean support) {
        isSupport = support;
    }


    /**
     * The threshold argument is not used here; setSetThreshold is the method that stores and
     * applies it.
     */
    public void setThreshold(final int threshold) {
        if (mView == null) {
            return;
        }
        mView.queueEvent(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * 设置ODS 可见不可见
     */
    public void setVisibility(boolean visible) {
        if (mView == null) {
            return;
        }
        // The native call takes an int flag, so true maps to 1 and false to 0.
        mView.ODS4DAPI_Show4DWindow(visible ? 1 : 0);
    }

    /**
     * 清空本地data 数据
     *
     * @param context
     */
    public void cleanOdsData(Context context) {
        // Loads a bundled empty data set and draws it like a normal frame, so it also needs mView
        // and an initialized bitmap.
        InputStream in = context.getResources().openRawResource(
                R.raw.empty_ods_data);
        try {
            // available() sizes the buffer for the whole raw resource, which is then read in one
            // call.
            byte[] data = new byte[in.available()];
            in.read(data);
            drawBitmap(data);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 设置ROI框 并进行渲染
     */
    public void setRoiCurveAndDrawBitmap(final byte[] data){
        // Unlike drawBitmap, this neither sets isDataComplete nor saves original data.
        if (mView == null) {
            return;
        }
        mView.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (mView == null) return;
                mView.ODS4DAPI_SetRoiCurve(roi_curve);
                mView.ODS4DAPI_DrawBitmap(G_bmp, data);
                BravolorDeviceManager.getInstance().receiveImageData(G_bmp);
            }
        });
    }
    /**
     * 设置阈值
     *
     * @param threshold
     */
    public void setSetThreshold(final int threshold) {
        if (mView == null) {
            return;
        }
        mView.queueEvent(new Runnable() {
            @Override
            public void run() {
                // The value is cached before the view check, so the getter reflects it even after
                // destroy.
                thresholdValue = threshold;
                if (mView == null) return;
                mView.ODS4DAPI_SetThreshold(threshold);
                // No result is fetched until a frame has been drawn since the last destroy.
                if (isDataComplete){
                    mView.ODS4DAPI_GetResultImage(G_bmp);
                    BravolorDeviceManager.getInstance().receiveImageData(G_bmp);
                }

            }
        });
    }

    /**
     * 设置光照角度
     *
     * @param angle
     */
    public void setSetLightAngle(final int angle) {
        if (mView == null) {
            return;
        }
        mView.queueEvent(new Runnable() {
            @Override
            public void run() {
                lightAngleValue = angle;
                if (mView == null) return;
                mView.ODS4DAPI_SetLightAngle(angle);
                // Unlike the threshold setter, this fetches and forwards a result whether or not a
                // frame has been drawn.
                mView.ODS4DAPI_GetResultImage(G_bmp);
                BravolorDeviceManager.getInstance().receiveImageData(G_bmp);
            }
        });
    }


    /**
     * 注册开启ODS
     *
     * @param mac
     */
    public void setMacAndSn(String mac, String sn) {
        if (mView == null) {
            return;
        }
        // Registration runs synchronously on the caller's thread, passing the serial first and the
        // MAC second.
        mView.ODS4DAPI_Register(sn, mac);
    }


    public void registerOdsLicense(final Context context){
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                // A Looper is prepared because this worker thread constructs a view. Looper.loop
                // below then keeps the thread busy after the work is done.
                Looper.prepare();
                initLicenseFile(x.app(),false);
                // A temporary view separate from mView. It registers and is destroyed only when a
                // device MAC is known, the phone is not on the device's AP network, and a network
                // is available.
                GLES3JNI mGlesView = new GLES3JNI(context);

                if (BravolorDeviceManager.getInstance().getDeviceMac() != null
                        && !NetUtil.isConnectedToDeviceAPMode(context) && NetUtil.isNetworks(context)){
                    mGlesView.ODS4DAPI_Register(BravolorDeviceManager.getInstance().getDeviceSn(), BravolorDeviceManager.getInstance().getDeviceMac());
                    mGlesView.ODS4DAPI_Destroy();
                }

                Looper.loop();// 进入loop循环
            }
        });
    }

    /**
     * 设置图像的朝向
     *
     * @param viewDirection
     */
    public void setSetViewDirection(final int viewDirection) {
        if (mView == null) {
            return;
        }
        mView.queueEvent(new Runnable() {
            @Override
            public void run() {
                directionValue = viewDirection;
                if (mView == null) return;
                mView.ODS4DAPI_SetViewDirection(viewDirection);
                mView.ODS4DAPI_GetResultImage(G_bmp);
                BravolorDeviceManager.getInstance().receiveImageData(G_bmp);
            }
        });
    }


    /**
     * 设置ODS的logo
     *
     * @param context
     * @param res
     */
    public void setSetViewLogo(final Context context, final int res, final int source_width, final int source_height, final int destination_x, final int destination_y, final int destination_width, final int destination_height) {
        if (mView == null) {
            return;
        }
        mView.queueEvent(new Runnable() {
            @Override
            public void run() {
                // The logo resource is read on the GL thread, so the caller's thread does no file
                // I/O here.
                final InputStream in = context.getResources().openRawResource(
                        res);
                try {
                    byte[] data = new byte[in.available()];
                    in.read(data);
                    if (mView == null) return;
                    mView.ODS4DAPI_SetLogo(data, source_width, source_height, destination_x, destination_y, destination_width, destination_height);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 销毁ODS
     */
    public void destroy() {
        if (mView == null) {

            return;
        }
        // Clearing the flag first stops threshold changes from fetching results. Nulling mView
        // makes queued events return early and lets the next create call build a new view.
        isDataComplete = false;
        mView.ODS4DAPI_Destroy();
        mView = null;

    }

    /**
     * 是否支持ODS
     *
     * @return
     */
    public boolean isSupportOdsAlgo() {
        // Reads the static flag, so the answer is shared by all callers in the process.
        return isSupport;
    }
}
