/*
 * Stand-in for the Amap location SDK (com.amap.api.location), which no registry serves: the
 * members the app calls. A fix is the last known location of the phone's providers, named by
 * Android's Geocoder; the listener hears of it on the main thread.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;

public class AMapLocationClient {

    private final Context context;
    private AMapLocationListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Every fix is a one-shot; the option changes nothing. */
    public void setLocationOption(AMapLocationClientOption option) {
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final AMapLocation location = locate();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onLocationChanged(location);
                        }
                    }
                });
            }
        }).start();
    }

    /** Releases the client: a fix still under way is no longer told. */
    public void onDestroy() {
        listener = null;
    }

    /** A part the address lacks is empty, not null. */
    private static String text(String part) {
        return part == null ? "" : part;
    }

    private AMapLocation locate() {
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (best == null || last.getTime() > best.getTime())) {
                    best = last;
                }
            }
            if (best == null) {
                return new AMapLocation(AMapLocation.ERROR_CODE_FAILURE_LOCATION, "no location fix");
            }
            List<Address> addresses = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(best.getLatitude(), best.getLongitude(), 1);
            if (addresses == null || addresses.isEmpty()) {
                return new AMapLocation(AMapLocation.ERROR_CODE_FAILURE_LOCATION, "no address for the fix");
            }
            Address address = addresses.get(0);
            return new AMapLocation(text(address.getCountryName()), text(address.getAdminArea()),
                    text(address.getLocality()), text(address.getSubLocality()));
        } catch (Exception e) {
            return new AMapLocation(AMapLocation.ERROR_CODE_FAILURE_LOCATION, String.valueOf(e.getMessage()));
        }
    }
}
