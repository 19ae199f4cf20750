/*
 * Stand-in for the Amap location SDK (com.amap.api.location), which no registry serves: the
 * members the app calls, working on Android's own LocationManager and Geocoder.
 */
package com.amap.api.location;

public interface AMapLocationListener {

    void onLocationChanged(AMapLocation location);
}
