// Stand-in for AMap's AMapLocationClient (com.amap.api.location), acting as the device's location
// source: it reports the location setLocation gave (by default a fixed made-up spot), on the main
// thread, once or every interval as the option says, until stopped.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AMapLocationClient {
    private static double latitude = 30.2795, longitude = 120.1400;
    private static String city = "杭州市", poiName = "文三路", aoiName = "晨曦广场";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AMapLocationListener> listeners = new ArrayList<>();
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            AMapLocation location = getLastKnownLocation();
            for (AMapLocationListener l : new ArrayList<>(listeners)) l.onLocationChanged(location);
            if (!option.isOnceLocation()) handler.postDelayed(this, option.getInterval());
        }
    };

    public AMapLocationClient(Context context) {
    }

    /** The location every client reports from now on (a test's or a start's setting). */
    public static void setLocation(double lat, double lng, String cityName, String poi, String aoi) {
        latitude = lat;
        longitude = lng;
        city = cityName;
        poiName = poi;
        aoiName = aoi;
    }

    public AMapLocation getLastKnownLocation() {
        AMapLocation l = new AMapLocation("lbs");
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setTime(System.currentTimeMillis());
        l.setCity(city);
        l.setPoiName(poiName);
        l.setAoiName(aoiName);
        return l;
    }

    public void setLocationListener(AMapLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void unRegisterLocationListener(AMapLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        if (option != null) this.option = option;
    }

    public void startLocation() {
        handler.removeCallbacks(report);
        handler.post(report);
    }

    public void stopLocation() {
        handler.removeCallbacks(report);
    }

    public void onDestroy() {
        stopLocation();
        listeners.clear();
    }
}
