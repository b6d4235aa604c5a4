/*
 * Implements the preview loader with Glide, fitting each picture inside its view and showing the
 * optional placeholder while loading and after a failure.
 */
package com.renvafen.images.preview.impl;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.renvafen.images.preview.PreviewImageLoader;

/**
 * Loads preview pictures with Glide, fitted inside the view.
 */
public class DefaultImageLoader implements PreviewImageLoader {

    @Override
    public void displayImage(Context context, String url, ImageView imageView, int placeholder) {
        RequestOptions options = new RequestOptions().fitCenter();
        // Placeholder 0 means none, so only a real resource is used for both the loading and error
        // states.
        if (placeholder != 0) {
            options = options.placeholder(placeholder).error(placeholder);
        }
        Glide.with(context).load(url).apply(options).into(imageView);
    }
}
