// Stand-in for AMap's MyLocationStyle (com.amap.api.maps.model): how the my-location dot looks.
package com.amap.api.maps.model;

/**
 * Settings are kept without getters, so nothing reads them; the real class offers getters.
 */
public class MyLocationStyle {
    private int myLocationType;
    private boolean showMyLocation = true;
    private long interval;
    private int strokeColor;
    private float strokeWidth;
    private int radiusFillColor;

    public MyLocationStyle myLocationType(int type) {
        myLocationType = type;
        return this;
    }

    public MyLocationStyle showMyLocation(boolean show) {
        showMyLocation = show;
        return this;
    }

    public MyLocationStyle interval(long interval) {
        this.interval = interval;
        return this;
    }

    public MyLocationStyle strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public MyLocationStyle strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public MyLocationStyle radiusFillColor(int color) {
        radiusFillColor = color;
        return this;
    }
}
