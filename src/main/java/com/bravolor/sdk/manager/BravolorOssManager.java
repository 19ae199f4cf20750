/*
 * Wraps one OSS client for a single bucket: uploads bytes or local files under generated unique
 * keys, downloads objects or video snapshot images, deletes objects and signs time-limited URLs.
 * Uploads run either synchronously or through the client's async calls, with the caller's
 * callbacks passed on. The client is shared through the singleton and rebuilt by init, with a
 * fresh credentials provider, after client-side failures of synchronous uploads and after every
 * failed async upload. Keys come from getRandomObjectName: a date string, a 16-digit random id and
 * the source file's extension.
 */
package com.bravolor.sdk.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider;
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.google.gson.Gson;
import com.bravolor.sdk.SdkManager;
import com.bravolor.sdk.common.RequestCode;
import com.bravolor.sdk.util.DateUtil;
import com.bravolor.sdk.util.RequestUtil;
import org.xutils.x;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BravolorOssManager {
    private static final String OSS_APP_endpoint = "http://oss.invalid";
    private static final String OSS_APP_BucketName = "fat-store";
    /**
     * Key prefix for uploads that take no explicit directory.
     */
    public static final String OSS_APP_DIRECTORY = "FetalCamera/";
    public static final String OSS_FAT_APP_DIRECTORY = "Fat/";
    private OSSClient ossClient;
    private static BravolorOssManager bravolorOssManager;
    private Gson gson = new Gson();
    private static Object obj = new Object();

    public static BravolorOssManager getInstance() {
        if (bravolorOssManager == null) {
            synchronized (obj) {
                if (bravolorOssManager == null) {
                    bravolorOssManager = new BravolorOssManager();
                }
            }
        }
        return bravolorOssManager;
    }

    /**
     * The client is built once here; later calls to init replace it.
     */
    private BravolorOssManager() {
        init();
    }

    /**
     * Builds a new client from a credentials provider fed by RequestUtil's request parameters plus
     * the timeouts and limits below; called again after upload failures to replace the client.
     */
    public void init() {
        OSSAuthCredentialsProvider credentialProvider = new OSSAuthCredentialsProvider(RequestUtil.initStsServerRequestParams("sts", "sts").toString());
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时15秒
        conf.setSocketTimeout(15 * 1000); // socket超时15秒
        conf.setMaxConcurrentRequest(5); // 最大并发请求数5个
        conf.setMaxErrorRetry(3); // 失败后最大重试次数3次
        ossClient = new OSSClient(x.app(), OSS_APP_endpoint, credentialProvider, conf);
        OSSLog.enableLog();
    }

    /**
     * description：通过在线流异步添加文件
     */
    public void asyncAddFile(byte[] bytes, OSSProgressCallback<PutObjectRequest> progressCallback, OSSCompletedCallback<PutObjectRequest, PutObjectResult> ossCompletedCallback) {
        // If the generated key already exists the method returns without uploading and without
        // calling either callback.
        String objectName = getRandomObjectName(null);
        if (isExist(objectName)) {
            return;
        }
        PutObjectRequest put = new PutObjectRequest(OSS_APP_BucketName, OSS_APP_DIRECTORY + objectName, bytes);
        put.setProgressCallback(progressCallback);
        ossClient.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                if (ossCompletedCallback != null) {
                    ossCompletedCallback.onSuccess(request, result);
                }
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                if (ossCompletedCallback != null) {
                    ossCompletedCallback.onFailure(request, clientException, serviceException);
                }
                // The caller hears of the failure before the client is rebuilt.
                init();
            }
        });
    }


    /**
     * description：通过在线流添加文件
     */
    public String addFile(byte[] bytes) {
        // An already-existing key is returned as if uploaded; a client failure rebuilds the client
        // and returns null, a service failure just returns null. Success returns the full key with
        // the OSS_APP_DIRECTORY prefix.
        String objectName = getRandomObjectName(null);
        if (isExist(objectName)) {
            return OSS_APP_DIRECTORY + objectName;
        }
        PutObjectRequest put = new PutObjectRequest(OSS_APP_BucketName, OSS_APP_DIRECTORY + objectName, bytes);
        try {
            ossClient.putObject(put);
        } catch (ClientException e) {
            e.printStackTrace();
            init();
            return null;
        } catch (ServiceException e) {
            e.printStackTrace();
            return null;
        }
        return OSS_APP_DIRECTORY + objectName;
    }

    /**
     * description：通过在线流添加文件
     */
    public String addFile(String dir, byte[] bytes) {
        // Same flow as the byte upload above but with the caller's prefix; dir is joined as is, so
        // it needs its own trailing slash, e.g. Fat/ followed by the generated name.
        String objectName = getRandomObjectName(null);
        if (isExist(objectName)) {
            return dir + objectName;
        }
        PutObjectRequest put = new PutObjectRequest(OSS_APP_BucketName, dir + objectName, bytes);
        try {
            ossClient.putObject(put);
        } catch (ClientException e) {
            e.printStackTrace();
            init();
            return null;
        } catch (ServiceException e) {
            e.printStackTrace();
            return null;
        }
        return dir + objectName;
    }




    /**
     * description：通过本地路径异步添加文件
     * param filePath
     */
    public void asyncAddFile(String filePath, OSSProgressCallback<PutObjectRequest> progressCallback, OSSCompletedCallback<PutObjectRequest, PutObjectResult> ossCompletedCallback) {
        // Unlike the other uploads, no existence check is made before the put.
        String objectName = getRandomObjectName(filePath);
        PutObjectRequest put = new PutObjectRequest(OSS_APP_BucketName, OSS_APP_DIRECTORY + objectName, filePath);
        put.setProgressCallback(progressCallback);
        ossClient.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                if (ossCompletedCallback != null) {
                    ossCompletedCallback.onSuccess(request, result);
                }
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                if (ossCompletedCallback != null) {
                    ossCompletedCallback.onFailure(request, clientException, serviceException);
                }
                init();
            }
        });
    }

    /**
     * description：通过本地路径添加文件
     * param filePath
     */
    public String addFile(String filePath) {
        // The key keeps the file's extension, e.g. clip.mp4 gives <date><16 digits>.mp4.
        String objectName = getRandomObjectName(filePath);
        if (isExist(objectName)) {
            return OSS_APP_DIRECTORY + objectName;
        }
        PutObjectRequest put = new PutObjectRequest(OSS_APP_BucketName, OSS_APP_DIRECTORY + objectName, filePath);
        try {
            ossClient.putObject(put);
        } catch (ClientException e) {
            e.printStackTrace();
            init();
            return null;
        } catch (ServiceException e) {
            e.printStackTrace();
            return null;
        }
        return OSS_APP_DIRECTORY + objectName;
    }


    /**
     * The completion callback goes straight to the client, so a failure here does not rebuild it.
     */
    public void getFile(String objectName, OSSProgressCallback<GetObjectRequest> progressCallback, OSSCompletedCallback<GetObjectRequest, GetObjectResult> completedCallback) {
        // 创建get
        GetObjectRequest get = new GetObjectRequest(OSS_APP_BucketName, objectName);
        get.setProgressListener(progressCallback);
        ossClient.asyncGetObject(get, completedCallback);
    }

    public Bitmap getSnapshot(String objectName) {
        GetObjectRequest objectRequest = new GetObjectRequest(OSS_APP_BucketName, objectName);
        // Asks the service to process the video object into a small JPEG snapshot instead of
        // returning the object itself; the stream is decoded into a Bitmap and then closed.
        objectRequest.setxOssProcess("video/snapshot,t_3000,f_jpg,w_300,h_200,m_fast");
        try {
            GetObjectResult result = ossClient.getObject(objectRequest);
            Bitmap bitmap = BitmapFactory.decodeStream(result.getObjectContent());
            org.xutils.common.util.IOUtil.closeQuietly(result.getObjectContent());
            return bitmap;
        } catch (ClientException e) {
            e.printStackTrace();
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        // Reached only after a client or service failure.
        return null;
    }




    /**
     * Deletes only after confirming the key exists; returns false when it is absent or on any
     * client or service error.
     */
    public boolean delFile(String objectName) {
        DeleteObjectRequest delete = new DeleteObjectRequest(OSS_APP_BucketName, objectName);
        try {
            if (isExist(objectName)) {
                ossClient.deleteObject(delete);
                return true;
            }
        } catch (ClientException e) {
            e.printStackTrace();
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Errors are reported as not existing, so callers treat an unreachable service like a missing
     * key.
     */
    private boolean isExist(String objectName) {
        try {
            return ossClient.doesObjectExist(OSS_APP_BucketName, objectName);
        } catch (ClientException e) {
            e.printStackTrace();
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getUrlByObjectName(String objectName) {
        String url = null;
        try {
            // Signs a URL valid for 30 * 60 = 1800 seconds, i.e. 30 minutes; null if signing
            // fails.
            url = ossClient.presignConstrainedObjectURL(OSS_APP_BucketName, objectName, 30 * 60);
        } catch (ClientException e) {
            e.printStackTrace();
        }
        return url;
    }



    /**
     * Name is date string + 16-digit id + "." + suffix. The suffix is the text after the last dot
     * in filePath, or byte when the path is null or has no dot; e.g. /a/b/video.mp4 gives suffix
     * mp4.
     */
    private String getRandomObjectName(String filePath) {
        String finalName;
        String dateTime = DateUtil.getDateStrByLong(System.currentTimeMillis());
        String sufName;
        if (filePath == null) {
            sufName = "byte";
        } else {
            if (filePath.lastIndexOf(".") > -1) {
                sufName = filePath.substring(filePath.lastIndexOf(".") + 1);
            } else {
                sufName = "byte";
            }
        }
        finalName = dateTime + get16UUID() + "." + sufName;
        return finalName;
    }


    /**
     * Serialises a one-entry map holding videoObjectName with Gson and passes it with the snapshot
     * server URL and request code to RequestUtil, returning the result as a string.
     */
    public String getThumVideoUri(String videoObjectName) {
        Map<String, String> body = new HashMap<>();
        body.put("videoObjectName", videoObjectName);
        String json = gson.toJson(body);
        String url = RequestUtil.initUrlServerRequestParams(SdkManager.SNAPSHOT_SERVER_URL, json, RequestCode.REQUEST_API_get_snapshot).toString();
        return url;
    }

    /**
     * Hashes a random UUID string to an int, takes its absolute value and zero-pads it to 15
     * digits behind a leading 1; e.g. hash -12345 gives 1000000000012345.
     */
    private static String get16UUID() {
        int machineId = UUID.randomUUID().toString().hashCode();
        machineId = machineId < 0 ? -machineId : machineId;
        return "1" + String.format("%015d", machineId);
    }

}
