package com.bravolor.sdk.util;

import com.alibaba.fastjson.JSON;
import com.bravolor.sdk.SdkManager;
import com.bravolor.sdk.common.RequestResultInterface;
import com.bravolor.sdk.entity.RespMsg;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Requests to the cloud server: each one names an action and carries its JSON. Answers arrive on
 * the main thread.
 */
public class RequestUtil {

    /**
     * Posts the form fields action and json to SdkManager.SERVER_URL. Any answer goes to
     * onSuccess as a RespMsg; no answer, or one that is not a RespMsg, goes to onFailure.
     */
    public static void post(String json, String action, final RequestResultInterface requestResultInterface) {
        RequestParams params = new RequestParams(SdkManager.SERVER_URL);
        params.addBodyParameter("action", action);
        params.addBodyParameter("json", json);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                RespMsg respMsg;
                try {
                    // fastjson hands a nested object or array in "data" over as its JSON text
                    respMsg = JSON.parseObject(result, RespMsg.class);
                } catch (RuntimeException e) {
                    respMsg = null;
                }
                if (respMsg == null) {
                    requestResultInterface.onFailure("bad response: " + result);
                } else {
                    requestResultInterface.onSuccess(respMsg);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (!isOnCallback) {
                    requestResultInterface.onFailure(String.valueOf(ex.getMessage()));
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
                requestResultInterface.onFailure("cancelled");
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * The STS server URL with json and action in its query string (the object store client GETs it).
     */
    public static RequestParams initStsServerRequestParams(String json, String action) {
        return initUrlServerRequestParams(SdkManager.STS_SERVER_URL, json, action);
    }

    public static RequestParams initUrlServerRequestParams(String url, String json, String action) {
        RequestParams params = new RequestParams(url);
        params.addQueryStringParameter("action", action);
        params.addQueryStringParameter("json", json);
        return params;
    }
}
