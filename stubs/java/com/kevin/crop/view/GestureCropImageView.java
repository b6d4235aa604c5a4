// Stand-in for the Kevin crop library's GestureCropImageView (com.kevin.crop.view), a small working
// replacement without gestures: the crop area is the largest centred part of the picture with the
// target aspect ratio (0 = the picture's own), shown scaled to fill the crop frame, and cropImage
// cuts it out, scaled down to the maximum result size when one is set.
package com.kevin.crop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;

public class GestureCropImageView extends TransformImageView {
    private float targetAspectRatio;
    private int maxResultImageSizeX, maxResultImageSizeY;
    private boolean scaleEnabled = true, rotateEnabled = true;
    private final RectF cropRect = new RectF();
    OverlayView overlay;

    public GestureCropImageView(Context context) {
        this(context, null);
    }

    public GestureCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTargetAspectRatio(float ratio) {
        targetAspectRatio = ratio;
        setImageToWrapCropBounds();
    }

    /** The ratio the crop has: the target, or the picture's own when the target is 0. */
    public float getTargetAspectRatio() {
        if (targetAspectRatio > 0 || bitmap == null) return targetAspectRatio;
        return bitmap.getWidth() / (float) bitmap.getHeight();
    }

    public void setMaxResultImageSizeX(int size) {
        maxResultImageSizeX = size;
    }

    public void setMaxResultImageSizeY(int size) {
        maxResultImageSizeY = size;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setRotateEnabled(boolean enabled) {
        rotateEnabled = enabled;
    }

    /** Fits the crop frame into the view and scales the picture to fill it. */
    public void setImageToWrapCropBounds() {
        int w = getWidth(), h = getHeight();
        float ratio = getTargetAspectRatio();
        if (w == 0 || h == 0 || ratio <= 0) return;
        float pad = getResources().getDisplayMetrics().density * 16;
        float fw = w - 2 * pad, fh = h - 2 * pad;
        if (fw / fh > ratio) fw = fh * ratio;
        else fh = fw / ratio;
        cropRect.set((w - fw) / 2, (h - fh) / 2, (w + fw) / 2, (h + fh) / 2);
        if (overlay != null) overlay.setCropRect(cropRect);
        if (bitmap == null) return;
        float scale = Math.max(fw / bitmap.getWidth(), fh / bitmap.getHeight());
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        m.postTranslate(cropRect.centerX() - bitmap.getWidth() * scale / 2, cropRect.centerY() - bitmap.getHeight() * scale / 2);
        setImageMatrix(m);
    }

    @Override
    protected void onBitmapChanged() {
        setImageToWrapCropBounds();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setImageToWrapCropBounds();
    }

    /** A new bitmap of the crop area, or null when no picture is loaded. */
    public Bitmap cropImage() {
        if (bitmap == null) return null;
        int bw = bitmap.getWidth(), bh = bitmap.getHeight();
        float ratio = getTargetAspectRatio();
        int w = bw, h = bh;
        if (bw / (float) bh > ratio) w = Math.max(1, Math.round(bh * ratio));
        else h = Math.max(1, Math.round(bw / ratio));
        Bitmap out = Bitmap.createBitmap(bitmap, (bw - w) / 2, (bh - h) / 2, w, h);
        if (maxResultImageSizeX > 0 && maxResultImageSizeY > 0 && (w > maxResultImageSizeX || h > maxResultImageSizeY)) {
            float s = Math.min(maxResultImageSizeX / (float) w, maxResultImageSizeY / (float) h);
            out = Bitmap.createScaledBitmap(out, Math.max(1, Math.round(w * s)), Math.max(1, Math.round(h * s)), true);
        }
        // The caller recycles the result, so it must never be the shown picture itself.
        return out == bitmap ? bitmap.copy(bitmap.getConfig(), false) : out;
    }
}
