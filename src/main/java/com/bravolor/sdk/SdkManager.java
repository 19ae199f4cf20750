/*
 * Holds process-wide SDK settings in static fields: the service URLs, the access token and a
 * feature flag. init sets up the xUtils HTTP layer with a narrowed hostname check, creates the
 * cloud manager, loads the algorithm license and restores the token that saveAccessToken
 * persisted. saveAccessToken relies on x.app(), so init must run first.
 */
package com.bravolor.sdk;

import android.app.Application;
import android.net.Uri;

import com.bravolor.sdk.manager.BravolorCloudManager;
import com.bravolor.sdk.manager.OdsAlgolManager;
import com.bravolor.sdk.util.SharedPreferencesUtil;
import org.xutils.x;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class SdkManager {

    public static final String SERVER_IP = "127.0.0.1/CloudService";

    public static final String DEBUG_SERVER_IP = "127.0.0.1/CloudService";

    public static String HOST_SERVER_URL = SERVER_IP;

    public static String SERVER_URL = "http://" + SERVER_IP + "/mobile/service";

    public static String SNAPSHOT_SERVER_URL = "http://"+ SERVER_IP + "/mobile/get_snapshot";

    public static String STS_SERVER_URL = "http://" + SERVER_IP + "/mobile/sts_server";

    public static String accessToken ;

    /**
     * Captured once when the class loads, so the custom verifier can still apply the platform's
     * standard certificate-host check.
     */
    private static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    public static String firmwareDirectoryBasePath;

    public static boolean isSupportMedical = false;

    public static void setIsSupportMedical(boolean isSupportMedical) {
        SdkManager.isSupportMedical = isSupportMedical;
    }

    public static void init(Application application) {
        x.Ext.init(application);
        x.Ext.setDefaultHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String s, SSLSession sslSession) {
                if(s.equalsIgnoreCase(Uri.parse("https://" + HOST_SERVER_URL).getHost()) && DEFAULT_HOSTNAME_VERIFIER.verify(s, sslSession))
                    return true;
                else
                    return false;
            }
        });
        BravolorCloudManager.getInstance();

        OdsAlgolManager.getInstance().initLicenseFile(application, true);
        //读取之前保存的access token
        accessToken = SharedPreferencesUtil.getString(application, "access_token", null);
    }

    public static void setDebug(boolean isDebug, boolean isHttps) {
        x.Ext.setDebug(isDebug);
        // Only HOST_SERVER_URL and SERVER_URL are rebuilt here. The snapshot and STS URLs keep
        // their class-load values.
        HOST_SERVER_URL = (isDebug ? DEBUG_SERVER_IP : SERVER_IP);
        if(isHttps) {
            SERVER_URL = "https://" + HOST_SERVER_URL + "/mobile/service";
        } else {
            SERVER_URL = "http://" + HOST_SERVER_URL + "/mobile/service";
        }
    }
    public static void setDebug(boolean isDebug) {
        setDebug(isDebug, false);
    }

    public static void saveAccessToken(String accessToken) {
        // A null token is ignored, which keeps the current one. Otherwise the token is stored
        // under the same key that init reads back.
        if (accessToken != null) {
            SdkManager.accessToken = accessToken;
            SharedPreferencesUtil.savaString(x.app(), "access_token", accessToken);
        }
    }
}
