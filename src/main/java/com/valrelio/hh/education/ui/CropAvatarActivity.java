/*
 * Lets the user crop an image into an avatar and returns the result to the calling activity.
 * initView binds the crop views, then reads the input and output Uris and the optional
 * aspect-ratio and size limits from the intent, then attaches the load listener; bindViews must
 * run first because parseIntent uses cropImageView. A successful crop writes a JPEG to the output
 * Uri and returns RESULT_OK with that Uri and the aspect ratio. Load, parse or save failures
 * return code 96 with the exception under the Error extra.
 */
package com.valrelio.hh.education.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.valrelio.hh.education.R;
import com.kevin.crop.utils.IoUtils;
import com.kevin.crop.view.GestureCropImageView;
import com.kevin.crop.view.OverlayView;
import com.kevin.crop.view.TransformImageView;
import com.kevin.crop.view.UCropView;
import com.renvafen.utils.ActivityUtil;
import com.renvafen.utils.Logger;
import com.renvafen.fragmentation.BaseActivity;

import java.io.OutputStream;

public class CropAvatarActivity extends BaseActivity implements View.OnClickListener {
    /**
     * These three views are assigned in bindViews and are null before it runs.
     */
    UCropView cropView;
    GestureCropImageView cropImageView;
    OverlayView overlayView;

    /**
     * Destination for the JPEG; it is read in parseIntent and written to by saveCroppedImage.
     */
    private Uri outputUri;
    private TransformImageView.TransformImageListener mImageListener = new TransformImageView.TransformImageListener() {
        @Override
        public void onLoadComplete() {
            // Once the image has loaded, the crop view fades in; when the animation starts, the
            // view is made visible and the image is fitted to the crop bounds.
            Animation fadeIn = AnimationUtils.loadAnimation(CropAvatarActivity.this.mContext, R.anim.ucrop_fade_in);
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    cropView.setVisibility(View.VISIBLE);
                    cropImageView.setImageToWrapCropBounds();
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            cropView.startAnimation(fadeIn);
        }

        @Override
        public void onLoadFailure(@NonNull Exception e) {
            // A failed load leaves nothing to crop, so the error result is set and the screen
            // closes.
            setResultError(e);
            finish();
        }

        @Override
        public void onRotate(float currentAngle) {
        }

        @Override
        public void onScale(float currentScale) {
        }
    };

    private void parseIntent(@NonNull Intent intent) {
        Uri inputUri = intent.getParcelableExtra("com.kevin.crop.InputUri");
        outputUri = intent.getParcelableExtra("com.kevin.crop.OutputUri");

        if (inputUri != null && outputUri != null) {
            try {
                cropImageView.setImageUri(inputUri);
            } catch (Exception e) {
                setResultError(e);
                finish();
            }
        } else {
            // finish() does not leave this method, so the aspect and size extras below are still
            // read after this branch.
            setResultError(new NullPointerException("Both input and output Uri must be specified"));
            finish();
        }

        boolean aspect_ratio_set = intent.getBooleanExtra("com.kevin.crop.AspectRatioSet", false);
        if (aspect_ratio_set) {
            float aspectRatioX = intent.getFloatExtra("com.kevin.crop.AspectRatioX", 0);
            float aspectRatioY = intent.getFloatExtra("com.kevin.crop.AspectRatioY", 0);
            // Both parts must be positive: 16 and 9 give 16/9 ≈ 1.78, and 1 and 1 give a square
            // crop. Any zero or negative part falls back to 0.
            if (aspectRatioX > 0 && aspectRatioY > 0) {
                cropImageView.setTargetAspectRatio(aspectRatioX / aspectRatioY);
            } else {
                // 0 keeps the source image's aspect ratio
                cropImageView.setTargetAspectRatio(0F);
            }
        }

        boolean max_size_set = intent.getBooleanExtra("com.kevin.crop.MaxSizeSet", false);
        if (max_size_set) {
            int maxSizeX = intent.getIntExtra("com.kevin.crop.MaxSizeX", 0);
            int maxSizeY = intent.getIntExtra("com.kevin.crop.MaxSizeY", 0);

            // If either limit is not positive, neither limit is applied and only a warning is
            // logged.
            if (maxSizeX > 0 && maxSizeY > 0) {
                cropImageView.setMaxResultImageSizeX(maxSizeX);
                cropImageView.setMaxResultImageSizeY(maxSizeY);
            } else {
                Logger.warn("EXTRA_MAX_SIZE_X and EXTRA_MAX_SIZE_Y must be greater than 0");
            }
        }
    }

    private void setResultSuccess(Uri uri, float ratio) {
        setResult(RESULT_OK, new Intent()
                .putExtra("com.kevin.crop.OutputUri", uri)
                .putExtra("com.kevin.crop.CropAspectRatio", ratio));
    }

    private void setResultError(Throwable throwable) {
        // Code 96 marks both failure and cancel; only a failure carries the Throwable.
        setResult(96, new Intent().putExtra("com.kevin.crop.Error", throwable));
    }

    private void setTransformListener() {
        cropImageView.setTransformImageListener(mImageListener);
    }

    private void bindViews() {
        cropView = (UCropView) findViewById(R.id.uv_user_avatar);
        findViewById(R.id.tv_crop_cancel).setOnClickListener(this);
        findViewById(R.id.tv_crop_ok).setOnClickListener(this);

        cropImageView = cropView.getCropImageView();
        overlayView = cropView.getOverlayView();

        cropImageView.setScaleEnabled(true);
        cropImageView.setRotateEnabled(false);

        // This is an ARGB colour: black at alpha 0xAA (170 of 255), painted outside the crop
        // frame.
        overlayView.setDimmedColor(Color.parseColor("#AA000000"));
        overlayView.setOvalDimmedLayer(false);
        overlayView.setShowCropFrame(true);
        overlayView.setShowCropGrid(false);
    }

    private void saveCroppedImage() {
        OutputStream outputStream = null;
        Bitmap croppedBitmap;
        try {
            croppedBitmap = cropImageView.cropImage();
            if (croppedBitmap != null) {
                outputStream = getContentResolver().openOutputStream(outputUri);
                // Written as JPEG at quality 85 out of 100. The bitmap is recycled right after
                // writing, so it must not be used afterwards.
                croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream);
                croppedBitmap.recycle();
                setResultSuccess(outputUri, cropImageView.getTargetAspectRatio());
                finish();
            } else {
                // Unlike the catch branch, this path does not call finish, so the crop screen
                // stays open.
                setResultError(new NullPointerException("CropImageView.cropImage() returned null."));
            }
        } catch (Exception e) {
            setResultError(e);
            finish();
        } finally {
            // Runs on every path, so the stream is closed even when compress or setResult throws.
            IoUtils.closeSilently(outputStream);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_crop_cancel:
                // Cancel reuses code 96 with no Error extra, so the caller can tell it apart from
                // a failure only by that missing extra.
                setResult(96, new Intent());
                finish();
                break;
            case R.id.tv_crop_ok:
                saveCroppedImage();
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_crop_avatar;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        ActivityUtil.init(this);
        bindViews();
        parseIntent(getIntent());
        setTransformListener();
    }
}
