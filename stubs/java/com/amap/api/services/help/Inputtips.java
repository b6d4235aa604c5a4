// Stand-in for AMap's Inputtips (com.amap.api.services.help). Suggestions are made locally: a few
// places named after the keyword in the asked city, spread around the located point
// (AMapLocationClient's setting), answered with code 1000 on the main thread.
package com.amap.api.services.help;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

public class Inputtips {
    public interface InputtipsListener {
        void onGetInputtips(List<Tip> tips, int rCode);
    }

    private static final String[] PLACES = {"", "路", "广场", "小区", "学校"};
    private final Context context;
    private final InputtipsQuery query;
    private InputtipsListener listener;

    public Inputtips(Context context, InputtipsQuery query) {
        this.context = context;
        this.query = query;
    }

    public void setInputtipsListener(InputtipsListener listener) {
        this.listener = listener;
    }

    public void requestInputtipsAsyn() {
        AMapLocation here = new AMapLocationClient(context).getLastKnownLocation();
        String city = query.getCity() == null || query.getCity().isEmpty() ? here.getCity() : query.getCity();
        List<Tip> tips = new ArrayList<>();
        String keyword = query.getKeyword() == null ? "" : query.getKeyword().trim();
        if (!keyword.isEmpty()) {
            // Makes five invented tips and ignores cityLimit, while the real service queries its
            // server. Tip i sits 0.004·i north and 0.003·i west, so i=2 gives +0.008 and −0.006.
            for (int i = 0; i < PLACES.length; i++) {
                tips.add(new Tip(keyword + PLACES[i], city + keyword + (i + 1) + "号",
                        new LatLonPoint(here.getLatitude() + 0.004 * i, here.getLongitude() - 0.003 * i)));
            }
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onGetInputtips(tips, 1000);
        });
    }
}
