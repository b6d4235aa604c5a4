package com.renvafen.images.preview;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.widget.ImageView;

/**
 * Loads the pictures of the preview; set once through {@link ImagePreview#setImageLoader}.
 */
public interface PreviewImageLoader {

    /** Shows the picture at url in imageView, with placeholder (0 for none) until it is loaded. */
    void displayImage(Context context, String url, ImageView imageView, @DrawableRes int placeholder);
}
