package com.renvafen.fragmentation;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.ColorRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;

import com.renvafen.fragmentation.anim.FragmentAnimator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A page of the host activity's fragment stack. The view is inflated from getLayoutId() and
 * initView runs once it exists. start() puts a fragment on top of the stack of this fragment's
 * FragmentManager (hiding the current top), pop() takes the top off, handing any result set with
 * setFragmentResult to the fragment that called startForResult.
 * <p>
 * Visibility: onSupportVisible/onSupportInvisible follow what the user can see (resumed, not
 * hidden, the current pager page, parent visible); the first onSupportVisible is preceded by
 * onLazyInitView. onEnterAnimationEnd runs once the view has finished coming in.
 */
public abstract class BaseFragment extends Fragment {

    /** Request codes of startCamera and startAlbum, and the extra that carries the album's file paths. */
    private static final int REQUEST_CAMERA = 2;
    private static final int REQUEST_ALBUM = 3;
    private static final String EXTRA_SELECT_RESULT = "select_result";

    public BaseActivity mActivity;
    protected Context mContext;
    /** Where startCamera's photo is written; set by startCamera, the file exists once a photo came back. */
    protected File cameraFile;

    private FragmentAnimator fragmentAnimator;
    private long enterAnimationDuration;
    private boolean supportVisible;
    private boolean lazyInitDone;
    private Bundle savedState;
    private int resultCode = Activity.RESULT_CANCELED;
    private Bundle resultData;
    private int albumMaxCount;
    private ColorDrawable statusBarStrip;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @LayoutRes
    protected abstract int getLayoutId();

    protected void initView(@Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        mActivity = (BaseActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The transaction that adds this fragment asks for its enter animation only after this
        // point, so the duration is read one message later.
        handler.post(new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getView() != null) {
                            onEnterAnimationEnd(savedInstanceState);
                        }
                    }
                }, enterAnimationDuration);
            }
        });
    }

    /**
     * The view is not null from onViewCreated until onDestroyView.
     */
    public final View requireView() {
        View view = getView();
        if (view == null) {
            throw new IllegalStateException("Fragment " + this + " did not return a View from onCreateView() or this was called before onCreateView().");
        }
        return view;
    }

    public void onEnterAnimationEnd(@Nullable Bundle savedInstanceState) {
    }

    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
    }

    public void onSupportVisible() {
    }

    public void onSupportInvisible() {
    }

    /**
     * Called on the fragment the user sees when back is pressed; true consumes the press.
     */
    public boolean onBackPressedSupport() {
        return false;
    }

    public void onFragmentResult(int requestCode, int resultCode, @Nullable Bundle data) {
    }

    /**
     * The animator this fragment moves with; the host activity's unless overridden.
     */
    public FragmentAnimator onCreateFragmentAnimator() {
        return mActivity.getFragmentAnimator();
    }

    // ---------------------------------------------------------------- stack

    /**
     * Puts the fragment on top of this fragment's stack, in this fragment's container.
     */
    public void start(BaseFragment fragment) {
        FragmentManager manager = getFragmentManager();
        String tag = fragment.getClass().getName();
        FragmentTransaction transaction = manager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .add(getId(), fragment, tag);
        BaseFragment top = getTopFragment(manager);
        if (top != null) {
            transaction.hide(top);
        }
        transaction.addToBackStack(tag).commit();
    }

    /**
     * Starts the fragment; when it is popped, this fragment's onFragmentResult gets the request
     * code and what it set with setFragmentResult.
     */
    public void startForResult(BaseFragment fragment, int requestCode) {
        fragment.setTargetFragment(this, requestCode);
        start(fragment);
    }

    /**
     * Replaces this fragment (the top) with the given one: back from it returns to the fragment
     * beneath this one.
     */
    public void startWithPop(BaseFragment fragment) {
        BaseFragment pre = getPreFragment();
        FragmentManager manager = getFragmentManager();
        String tag = fragment.getClass().getName();
        manager.popBackStack();
        FragmentTransaction transaction = manager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .add(getId(), fragment, tag);
        if (pre != null) {
            transaction.hide(pre);
        }
        transaction.addToBackStack(tag).commit();
    }

    /**
     * Takes the top fragment off this fragment's stack.
     */
    public void pop() {
        popStack(getFragmentManager());
    }

    /**
     * The result the fragment that started this one for a result receives when this one is popped.
     */
    public void setFragmentResult(int resultCode, Bundle bundle) {
        this.resultCode = resultCode;
        this.resultData = bundle;
    }

    /**
     * The fragment beneath this one in its container. While this fragment is being removed it is
     * no longer listed, and the fragment now on top is the one that was beneath it.
     */
    @Nullable
    public BaseFragment getPreFragment() {
        FragmentManager manager = getFragmentManager();
        if (manager == null) {
            return null;
        }
        List<BaseFragment> stack = new ArrayList<>();
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof BaseFragment && fragment.getId() == getId()) {
                stack.add((BaseFragment) fragment);
            }
        }
        int index = stack.indexOf(this);
        if (index < 0) {
            index = stack.size();
        }
        return index > 0 ? stack.get(index - 1) : null;
    }

    /**
     * The last added fragment of the manager that the user can see (not hidden, current pager page).
     */
    @Nullable
    static BaseFragment getTopFragment(FragmentManager manager) {
        List<Fragment> fragments = manager.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof BaseFragment && fragment.isAdded() && !fragment.isHidden()
                    && fragment.getUserVisibleHint()) {
                return (BaseFragment) fragment;
            }
        }
        return null;
    }

    static void popStack(FragmentManager manager) {
        if (manager.getBackStackEntryCount() == 0) {
            return;
        }
        BaseFragment top = getTopFragment(manager);
        if (top != null && top.getTargetFragment() instanceof BaseFragment) {
            ((BaseFragment) top.getTargetFragment()).onFragmentResult(top.getTargetRequestCode(), top.resultCode, top.resultData);
        }
        manager.popBackStack();
    }

    /**
     * Offers the back press to the visible fragment of the manager, its own visible children first.
     */
    static boolean dispatchBackPressed(FragmentManager manager) {
        BaseFragment top = getTopFragment(manager);
        return top != null && (dispatchBackPressed(top.getChildFragmentManager()) || top.onBackPressedSupport());
    }

    // ---------------------------------------------------------------- animation

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (transit != FragmentTransaction.TRANSIT_FRAGMENT_OPEN && transit != FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            return null;
        }
        if (fragmentAnimator == null) {
            fragmentAnimator = onCreateFragmentAnimator();
        }
        if (enter && transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            enterAnimationDuration = fragmentAnimator.getDuration();
        }
        return fragmentAnimator.createAnimation(transit, enter);
    }

    // ---------------------------------------------------------------- visibility

    @Override
    public void onResume() {
        super.onResume();
        updateSupportVisible();
    }

    @Override
    public void onPause() {
        super.onPause();
        updateSupportVisible();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        updateSupportVisible();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        updateSupportVisible();
    }

    public boolean isSupportVisible() {
        return supportVisible;
    }

    private void updateSupportVisible() {
        Fragment parent = getParentFragment();
        boolean visible = isResumed() && !isHidden() && getUserVisibleHint()
                && (parent == null || (parent instanceof BaseFragment ? ((BaseFragment) parent).supportVisible : parent.isVisible()));
        if (visible == supportVisible) {
            return;
        }
        supportVisible = visible;
        if (visible) {
            if (!lazyInitDone) {
                lazyInitDone = true;
                onLazyInitView(savedState);
            }
            onSupportVisible();
        } else {
            onSupportInvisible();
        }
        if (isAdded()) {
            for (Fragment child : getChildFragmentManager().getFragments()) {
                if (child instanceof BaseFragment) {
                    ((BaseFragment) child).updateSupportVisible();
                }
            }
        }
    }

    // ---------------------------------------------------------------- window helpers

    /**
     * Colours the status bar. When the window draws under the status bar, this fragment's view is
     * padded by the status bar's height and that strip is painted; otherwise the window's status
     * bar colour is set.
     */
    public void setStatusBarColor(@ColorRes int colorRes) {
        int color = ContextCompat.getColor(mContext, colorRes);
        Window window = mActivity.getWindow();
        boolean underStatusBar = (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0
                || (window.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0;
        if (!underStatusBar) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(color);
            }
            return;
        }
        View root = requireView();
        if (statusBarStrip == null) {
            int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            int height = resId > 0 ? getResources().getDimensionPixelSize(resId) : 0;
            root.setPadding(root.getPaddingLeft(), root.getPaddingTop() + height, root.getPaddingRight(), root.getPaddingBottom());
            statusBarStrip = new ColorDrawable();
            statusBarStrip.setBounds(0, 0, getResources().getDisplayMetrics().widthPixels, height);
            root.getOverlay().add(statusBarStrip);
        }
        statusBarStrip.setColor(color);
    }

    public void showSoftInput(@Nullable final View view) {
        if (view == null) {
            return;
        }
        view.requestFocus();
        view.post(new Runnable() {
            @Override
            public void run() {
                inputMethodManager().showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    public void hideSoftInput() {
        View focus = mActivity.getCurrentFocus();
        View view = focus != null ? focus : getView();
        if (view != null) {
            inputMethodManager().hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private InputMethodManager inputMethodManager() {
        return (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    // ---------------------------------------------------------------- camera and album

    /**
     * Takes a photo with the camera app; onActivityResult gets request code 2 with the photo
     * written to cameraFile.
     */
    public void startCamera() {
        File dir = mContext.getExternalCacheDir() != null ? mContext.getExternalCacheDir() : mContext.getCacheDir();
        cameraFile = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
    }

    /**
     * Picks images (one when single, else up to maxCount); onActivityResult gets request code 3
     * with their file paths in the string-list extra "select_result".
     */
    public void startAlbum(int maxCount, boolean single) {
        albumMaxCount = single ? 1 : maxCount;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, !single);
        startActivityForResult(intent, REQUEST_ALBUM);
    }

    /**
     * Turns the camera's and the picker's answers into files before subclasses read them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        try {
            if (requestCode == REQUEST_CAMERA && cameraFile != null && data.getParcelableExtra("data") instanceof Bitmap) {
                Bitmap photo = data.getParcelableExtra("data");
                try (OutputStream out = new FileOutputStream(cameraFile)) {
                    photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
            } else if (requestCode == REQUEST_ALBUM && !data.hasExtra(EXTRA_SELECT_RESULT)) {
                List<Uri> uris = new ArrayList<>();
                ClipData clip = data.getClipData();
                if (clip != null) {
                    for (int i = 0; i < clip.getItemCount(); i++) {
                        uris.add(clip.getItemAt(i).getUri());
                    }
                } else if (data.getData() != null) {
                    uris.add(data.getData());
                }
                ArrayList<String> paths = new ArrayList<>();
                for (Uri uri : uris.subList(0, Math.min(uris.size(), Math.max(albumMaxCount, 1)))) {
                    File file = new File(mContext.getCacheDir(), "ALBUM_" + System.currentTimeMillis() + "_" + paths.size() + ".jpg");
                    try (InputStream in = mContext.getContentResolver().openInputStream(uri);
                         OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                    paths.add(file.getAbsolutePath());
                }
                data.putStringArrayListExtra(EXTRA_SELECT_RESULT, paths);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
