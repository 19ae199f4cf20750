/*
 * Static helpers that check and request camera and storage runtime permissions, and report whether
 * any location provider is on. The request methods cast the context to Activity, so they need an
 * Activity. Results arrive in that activity's permission callback under REQUEST_CAMERA or
 * REQUEST_STORAGE.
 */
package com.bravolor.fat.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionManager {

    public static final int REQUEST_CAMERA = 101;
    public static final int REQUEST_STORAGE = 102;

    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static boolean hasCameraPermissions(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns false as soon as either storage permission is missing; true only when both are
     * granted.
     */
    public static boolean haStoragePermissions(Context context) {
        for (String p : STORAGE) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestCameraPermissions(Context context) {
        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }

    public static void requestStoragePermissions(Context context) {
        ActivityCompat.requestPermissions((Activity) context, STORAGE, REQUEST_STORAGE);
    }

    // 定位服务是否打开 (BLE scanning needs it)
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network provider being enabled counts as on. A missing
        // LocationManager counts as off.
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
}
