package com.renvafen.fragmentation;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;

import com.renvafen.fragmentation.anim.DefaultVerticalAnimator;
import com.renvafen.fragmentation.anim.FragmentAnimator;

/**
 * Hosts one fragment stack on the support FragmentManager. The layout is set from getLayoutId()
 * before initView runs; back presses go to the top fragment first (onBackPressedSupport), then to
 * the activity's own onBackPressedSupport, which pops the stack and finishes at its root.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected Context mContext;
    /** What the status bar setup reported (written by subclasses). */
    public int statusBarMode;
    public int statusBarHeight;

    private FragmentAnimator fragmentAnimator;
    private Dialog loadingDialog;
    private int loadingCount;

    @LayoutRes
    protected abstract int getLayoutId();

    protected void initView(@Nullable Bundle savedInstanceState) {
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(getLayoutId());
        initView(savedInstanceState);
    }

    /**
     * The animator fragments use unless they create their own.
     */
    public FragmentAnimator onCreateFragmentAnimator() {
        return new DefaultVerticalAnimator();
    }

    public FragmentAnimator getFragmentAnimator() {
        if (fragmentAnimator == null) {
            fragmentAnimator = onCreateFragmentAnimator();
        }
        return fragmentAnimator;
    }

    /**
     * Adds the fragment as a stack root in the container. It is on the back stack like every
     * started fragment, so popping it empties the container.
     */
    public void loadRootFragment(int containerId, BaseFragment fragment) {
        String tag = fragment.getClass().getName();
        getSupportFragmentManager().beginTransaction()
                .add(containerId, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    /**
     * Pops the top fragment of the stack, handing its result to the fragment that started it for
     * a result.
     */
    public void popFragment() {
        BaseFragment.popStack(getSupportFragmentManager());
    }

    @Override
    public void onBackPressed() {
        if (!BaseFragment.dispatchBackPressed(getSupportFragmentManager())) {
            onBackPressedSupport();
        }
    }

    /**
     * Called when no fragment took the back press: pops while more than the root is on the stack,
     * otherwise finishes.
     */
    public void onBackPressedSupport() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            popFragment();
        } else {
            finish();
        }
    }

    /**
     * Whether the status bar draws dark icons (the light status bar style).
     */
    public boolean isLightStatusBar() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0;
    }

    /**
     * Shows the modal loading indicator (a spinner over a dimmed screen).
     */
    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new Dialog(this);
            loadingDialog.setContentView(new ProgressBar(this));
            loadingDialog.setCanceledOnTouchOutside(false);
            if (loadingDialog.getWindow() != null) {
                loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
        if (!loadingDialog.isShowing() && !isFinishing()) {
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        loadingCount = 0;
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Counted loading: each showCountedLoading() shows the indicator and needs its own
     * hideCountedLoading(); it hides when the last one has been balanced, so overlapping requests
     * keep it up.
     */
    public void showCountedLoading() {
        loadingCount++;
        showLoading();
    }

    public void hideCountedLoading() {
        if (loadingCount > 0) {
            loadingCount--;
        }
        if (loadingCount == 0) {
            hideLoading();
        }
    }

    @Override
    protected void onDestroy() {
        hideLoading();
        super.onDestroy();
    }
}
