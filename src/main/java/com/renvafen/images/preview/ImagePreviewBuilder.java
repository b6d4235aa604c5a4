/*
 * Collects pictures, a start index and a placeholder through chained setters; start() then builds
 * a full-screen dialog holding a black frame with a ViewPager and a bottom "n/total" label. Each
 * page is a new ImageView filled by the loader held in ImagePreview, and a page listener keeps the
 * label current. When the start picture's bounds are non-empty, the pager is shrunk onto that
 * rectangle just before its first draw and animated back to full size. Tapping any page dismisses
 * the dialog.
 */
package com.renvafen.images.preview;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.annotation.DrawableRes;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvafen.images.preview.impl.DefaultViewInfo;

import java.util.ArrayList;

/**
 * Opens a full-screen, swipeable preview of pictures over the activity: it grows out of the
 * tapped thumbnail's bounds, shows "n/total" when there are several, and closes on a tap.
 */
public class ImagePreviewBuilder {

    private final Activity activity;
    /**
     * Starts empty, so a preview without setData has no pages and no label; start reads
     * data.size(), so setData must not be given null.
     */
    private ArrayList<DefaultViewInfo> data = new ArrayList<>();
    /**
     * Defaults to the first picture; an index outside data still opens, but without the zoom from
     * a thumbnail.
     */
    private int currentIndex;
    private int placeholder;

    private ImagePreviewBuilder(Activity activity) {
        this.activity = activity;
    }

    public static ImagePreviewBuilder from(Activity activity) {
        return new ImagePreviewBuilder(activity);
    }

    public ImagePreviewBuilder setData(ArrayList<DefaultViewInfo> data) {
        this.data = data;
        return this;
    }

    public ImagePreviewBuilder setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
        return this;
    }

    public ImagePreviewBuilder setPlaceholder(@DrawableRes int placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public void start() {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);
        final ViewPager pager = new ViewPager(activity);
        root.addView(pager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final TextView indexView = new TextView(activity);
        indexView.setTextColor(Color.WHITE);
        indexView.setTextSize(16);
        FrameLayout.LayoutParams indexParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // 24dp turned into pixels by the screen density, e.g. density 2.0 gives a 48px gap above
        // the bottom edge.
        indexParams.bottomMargin = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        root.addView(indexView, indexParams);
        // The label only shows when there is more than one picture to swipe through.
        indexView.setVisibility(data.size() > 1 ? View.VISIBLE : View.GONE);

        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return data.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(activity);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Every page dismisses the whole dialog on tap, which is the only way the preview
                // closes besides back.
                image.setOnClickListener(v -> dialog.dismiss());
                // Fails if no loader was set on ImagePreview; the placeholder is passed as is, 0
                // meaning none.
                ImagePreview.getInstance().getImageLoader().displayImage(activity, data.get(position).getUrl(), image, placeholder);
                container.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Pages are the views themselves, so destroying a page just detaches the view it
                // returned.
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                indexView.setText((position + 1) + "/" + data.size());
            }
        });
        // No scroll animation; the label is set directly afterwards because moving to page 0
        // (already current) fires no selection event, e.g. index 0 of 5 shows "1/5".
        pager.setCurrentItem(currentIndex, false);
        indexView.setText((pager.getCurrentItem() + 1) + "/" + data.size());

        // Only an index inside data supplies bounds; the zoom needs a null-free, non-empty
        // rectangle.
        final Rect from = currentIndex >= 0 && currentIndex < data.size() ? data.get(currentIndex).getBounds() : null;
        if (from != null && !from.isEmpty()) {
            // Waits for the pre-draw pass so the pager has its laid-out size to compute scale
            // factors from.
            pager.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removed first so the zoom runs only once, not on every redraw.
                    pager.getViewTreeObserver().removeOnPreDrawListener(this);
                    // A zero size would divide into an infinite scale, so the pager is then shown
                    // in place.
                    if (pager.getWidth() > 0 && pager.getHeight() > 0) {
                        // With the pivot at the top-left, scaling then translating puts the pager
                        // exactly on the thumbnail: a 200x150 rect at (40, 300) in a 1080x1920
                        // pager gives scale 0.185 by 0.078, shifted to 40, 300.
                        pager.setPivotX(0);
                        pager.setPivotY(0);
                        pager.setScaleX(from.width() / (float) pager.getWidth());
                        pager.setScaleY(from.height() / (float) pager.getHeight());
                        pager.setTranslationX(from.left);
                        pager.setTranslationY(from.top);
                        pager.animate().scaleX(1).scaleY(1).translationX(0).translationY(0).setDuration(250).start();
                    }
                    // Returning true lets this first frame draw, already shrunk, before the
                    // animation grows it.
                    return true;
                }
            });
        }
        dialog.setContentView(root);
        dialog.show();
    }
}
