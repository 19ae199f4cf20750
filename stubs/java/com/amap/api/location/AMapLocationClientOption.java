/*
 * Stand-in for the Amap location SDK (com.amap.api.location), which no registry serves: the
 * members the app calls, working on Android's own LocationManager and Geocoder.
 */
package com.amap.api.location;

public class AMapLocationClientOption {

    public enum AMapLocationMode {
        Hight_Accuracy
    }

    // every fix here is a one-shot from the last known location: the options change nothing

    public AMapLocationClientOption setLocationMode(AMapLocationMode locationMode) {
        return this;
    }

    public AMapLocationClientOption setOnceLocation(boolean onceLocation) {
        return this;
    }
}
