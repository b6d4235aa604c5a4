package com.renvafen.images.preview.impl;

import android.graphics.Rect;

/**
 * One picture of a preview: its URL and where its thumbnail is on screen (the preview opens from
 * there; an empty Rect opens it in place).
 */
public class DefaultViewInfo {

    private final String url;
    private final Rect bounds;

    public DefaultViewInfo(String url, Rect bounds) {
        this.url = url;
        this.bounds = bounds;
    }

    public String getUrl() {
        return url;
    }

    public Rect getBounds() {
        return bounds;
    }
}
