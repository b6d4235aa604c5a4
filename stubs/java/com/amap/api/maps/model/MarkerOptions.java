// Stand-in for AMap's MarkerOptions (com.amap.api.maps.model): a marker to add to the map.
package com.amap.api.maps.model;

/**
 * Only the position reads back here, unlike AMap, which also returns the icon, z-index and
 * draggable flag.
 */
public class MarkerOptions {
    private BitmapDescriptor icon;
    private LatLng position;
    private float zIndex;
    private boolean draggable;

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
