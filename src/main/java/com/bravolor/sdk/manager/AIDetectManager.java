/*
 * Wraps an on-device object detection model behind a lazily created singleton. init loads the
 * model off the main thread, and the detect methods then run inference on bitmaps. aiEnable,
 * autoDetect and confidence are shared state that callers set and that each detect call reads.
 * Until the background load stores mInferManager, detect yields nothing.
 */
package com.bravolor.sdk.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import com.baidu.ai.edge.core.base.BaseException;
import com.baidu.ai.edge.core.detect.DetectionResultModel;
import com.baidu.ai.edge.core.infer.InferInterface;
import com.baidu.ai.edge.core.snpe.SnpeConfig;
import com.baidu.ai.edge.core.snpe.SnpeManager;
import com.bravolor.sdk.entity.DetectResultModel;
import com.bravolor.sdk.util.BitmapUtil;
import com.bravolor.sdk.util.ToastUtil;
import org.xutils.common.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加 config.json 到 src/main/assets/snpe-detect/下
 */
public class AIDetectManager {

    private static Object obj = new Object();

    private static AIDetectManager detectManager;
    private InferInterface mInferManager;
    /**
     * Score threshold handed to each inference call; it stays 0.3 until setConfidence changes it.
     */
    private float confidence = 0.3f;
    private boolean aiEnable = false;//是否已调用初始化

    /**
     * Only the Bitmap-returning detect reads this flag; the list-returning detect ignores it.
     */
    private boolean autoDetect = false;

    public void setAutoDetect(boolean autoDetect) {
        this.autoDetect = autoDetect;
    }

    /**
     * Double-checked creation: the outer test skips locking once the instance exists, and the
     * inner test stops two threads that both saw null from each building one.
     */
    public static AIDetectManager getInstance() {
        if (detectManager == null) {
            synchronized (obj) {
                if (detectManager == null) {
                    detectManager = new AIDetectManager();
                }
            }
        }
        return detectManager;
    }

    /**
     * aiEnable becomes true at once, before the model loads, so detect also checks mInferManager
     * and returns null until doInBackground assigns it. Each call starts a new task.
     */
    public void init(final Context context, final String serialNum) {
        aiEnable = true;
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                SnpeConfig cfg = null;
                try {
                    // The config is read from app assets. If this or the manager constructor
                    // throws BaseException, mInferManager keeps its earlier value (null on a first
                    // call) and only a log entry is written.
                    cfg = new SnpeConfig(context.getAssets(), "snpe-detect/config.json");
                    mInferManager = new SnpeManager(context, cfg, serialNum);
                } catch (BaseException e) {
                    LogUtil.e("初始化模型失败", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (mInferManager != null) {
                    ToastUtil.showToast(context, "初始化模型成功", Toast.LENGTH_LONG);
                } else {
                    ToastUtil.showToast(context, "初始化模型失败", Toast.LENGTH_LONG);
                }
            }
        };
        task.execute();
    }

    public void setConfidence(float confidence) {
        this.confidence = confidence;
    }

    /**
     * Returns the raw model results, or null when init was never called, the model has not loaded,
     * or inference throws BaseException.
     */
    public List<DetectionResultModel> detect(Bitmap bitmap, ResultListener.DetectListener listener) {
        try {
            if (aiEnable && mInferManager != null) {
                LogUtil.i("============AI=detect==start==");
                List<DetectionResultModel> results = mInferManager.detect(bitmap, confidence);
                LogUtil.i("============AI=detect==end==");
                return results;
            }

        } catch (BaseException e) {
        }
        return null;
    }

    /**
     * Returns the input bitmap as is unless the model is loaded and autoDetect is on. Only when at
     * least one detection comes back is it replaced by BitmapUtil.detectByAiBitmap's result.
     */
    public Bitmap detect(Bitmap bitmap){
        if (aiEnable && mInferManager != null && autoDetect) {
            List<DetectionResultModel> results =  detect(bitmap, null);
            if(results != null && results.size() > 0){
                bitmap = BitmapUtil.detectByAiBitmap(bitmap, results);
            }
        }
        return bitmap;
    }

    /**
     * Maps results in list order with a 1-based index, so the third result gets index 3.
     */
    private List<DetectResultModel> fillDetectionResultModel(List<DetectionResultModel> datas) {
        List<DetectResultModel> result = new ArrayList<>();
        for (int i = 0; i < datas.size(); i++) {
            DetectionResultModel detectionResultModel = datas.get(i);
            DetectResultModel detectResultModel = new DetectResultModel();
            detectResultModel.setIndex(i + 1);
            detectResultModel.setConfidence(detectionResultModel.getConfidence());
            detectResultModel.setName(detectionResultModel.getLabel());
            detectResultModel.setBounds(detectionResultModel.getBounds());
            result.add(detectResultModel);
        }
        return result;
    }

    public interface ResultListener {
        //监测结果回调
        interface DetectListener {
            void onResult(List<DetectResultModel> results);
        }
    }
}
