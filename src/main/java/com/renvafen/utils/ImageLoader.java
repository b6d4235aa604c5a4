/*
 * Each public method builds Glide RequestOptions for one look, either plain, circle-cropped, or
 * rounded with an optional border, and passes them to load. load copies the placeholder into the
 * error and fallback images and starts the request into the view. The rounded look is the private
 * RoundBorder transformation, whose equals, hashCode and cache key let Glide reuse results made
 * with equal settings.
 */
package com.renvafen.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.request.RequestOptions;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Loads an image URL into an ImageView with Glide; the placeholder shows while loading and for
 * an empty, missing or failing URL. Radii are in dp.
 */
public final class ImageLoader {

    private ImageLoader() {
    }

    public static void loadImage(Context context, ImageView view, String url, @DrawableRes int placeholder) {
        load(context, view, url, RequestOptions.placeholderOf(placeholder));
    }

    public static void loadCircleImage(Context context, ImageView view, String url, @DrawableRes int placeholder) {
        load(context, view, url, RequestOptions.circleCropTransform().placeholder(placeholder));
    }

    public static void loadRoundImage(Context context, ImageView view, String url, @DrawableRes int placeholder, int radius) {
        loadRoundImage(context, view, url, placeholder, radius, 0);
    }

    /** With a 2dp border of borderColor along the rounded edge (0 for none). */
    public static void loadRoundImage(Context context, ImageView view, String url, @DrawableRes int placeholder,
                                      int radius, @ColorInt int borderColor) {
        RoundBorder round = new RoundBorder(DensityUtils.dp2px(radius),
                borderColor == 0 ? 0 : DensityUtils.dp2px(2), borderColor);
        load(context, view, url, RequestOptions.bitmapTransform(round).placeholder(placeholder));
    }

    // A null context or view (a screen already gone) loads nothing.
    private static void load(Context context, ImageView view, String url, RequestOptions options) {
        if (context == null || view == null) return;
        // The id set by placeholderOf or placeholder() is reused for both error and fallback, so
        // each entry point shows one image while loading, on failure and for a null URL.
        int placeholder = options.getPlaceholderId();
        Glide.with(context).load(url).apply(options.error(placeholder).fallback(placeholder)).into(view);
    }

    /** Centre-crops, rounds the corners and draws the border. */
    private static final class RoundBorder extends BitmapTransformation {
        private static final String ID = "com.renvafen.utils.ImageLoader.RoundBorder";
        private final int radius;
        private final int border;
        private final int color;

        RoundBorder(int radius, int border, int color) {
            this.radius = radius;
            this.border = border;
            this.color = color;
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            // Crops to the target size first, so the corners are rounded on the final shape.
            Bitmap cropped = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight);
            Bitmap result = TransformationUtils.roundedCorners(pool, cropped, radius);
            if (border > 0) {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(border);
                paint.setColor(color);
                // A stroke is centred on its path, so the rectangle is inset by half the width to
                // keep the whole border inside the bitmap: a 6 px border is drawn along 3 to width
                // - 3.
                float half = border / 2f;
                new Canvas(result).drawRoundRect(new RectF(half, half, result.getWidth() - half,
                        result.getHeight() - half), radius, radius, paint);
            }
            return result;
        }

        @Override
        public boolean equals(Object o) {
            // Glide keys its memory cache on equals and hashCode, so equal radius, border and
            // colour must compare equal for cached results to be reused.
            return o instanceof RoundBorder && ((RoundBorder) o).radius == radius
                    && ((RoundBorder) o).border == border && ((RoundBorder) o).color == color;
        }

        @Override
        public int hashCode() {
            return ID.hashCode() + 31 * (radius + 31 * (border + 31 * color));
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            messageDigest.update(ID.getBytes(Charset.forName("UTF-8")));
            // The 12 bytes hold the three ints, so the disk cache key changes when any of them
            // changes.
            messageDigest.update(ByteBuffer.allocate(12).putInt(radius).putInt(border).putInt(color).array());
        }
    }
}
