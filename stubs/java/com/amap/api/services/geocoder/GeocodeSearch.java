// Stand-in for AMap's GeocodeSearch (com.amap.api.services.geocoder). Reverse geocoding is local: the
// address is the located city (AMapLocationClient's setting) with the point's coordinates, answered
// with code 1000 on the main thread.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.services.core.LatLonPoint;

import java.util.Locale;

public class GeocodeSearch {
    public static final String AMAP = "autonavi";

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private final Context context;
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
        this.context = context;
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(RegeocodeQuery query) {
        LatLonPoint p = query.getPoint();
        // The city is the device's located one even for a distant point, unlike AMap, which
        // resolves the point itself.
        String city = new AMapLocationClient(context).getLastKnownLocation().getCity();
        RegeocodeResult result = new RegeocodeResult(new RegeocodeAddress(
                String.format(Locale.ROOT, "%s(%.5f, %.5f)附近", city, p.getLatitude(), p.getLongitude())));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onRegeocodeSearched(result, 1000);
        });
    }
}
