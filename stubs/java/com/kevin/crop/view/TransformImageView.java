// Stand-in for the Kevin crop library's TransformImageView (com.kevin.crop.view), a small working
// replacement: it loads the picture at a Uri and shows it; the listener hears of the load on the
// main thread, so one set just after setImageUri still hears it.
package com.kevin.crop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class TransformImageView extends ImageView {
    public interface TransformImageListener {
        void onLoadComplete();

        void onLoadFailure(Exception e);

        void onRotate(float currentAngle);

        void onScale(float currentScale);
    }

    protected Bitmap bitmap;
    private TransformImageListener listener;

    public TransformImageView(Context context) {
        this(context, null);
    }

    public TransformImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setTransformImageListener(TransformImageListener listener) {
        this.listener = listener;
    }

    public void setImageUri(Uri uri) {
        Bitmap b;
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            b = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            b = null;
        }
        final Bitmap loaded = b;
        if (loaded != null) {
            bitmap = loaded;
            setImageBitmap(loaded);
            onBitmapChanged();
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (loaded != null) listener.onLoadComplete();
            else listener.onLoadFailure(new IOException("Cannot load the picture at " + uri));
        });
    }

    /** Called when a new picture is shown. */
    protected void onBitmapChanged() {
    }
}
