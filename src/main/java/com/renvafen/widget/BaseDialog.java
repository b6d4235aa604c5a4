package com.renvafen.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Base of the app's dialogs: inflates {@link #getLayoutId()} into {@link #contentView}; the
 * subclass's build method creates {@link #dialog} around it, after which show, dismiss and the
 * setters below work.
 */
public abstract class BaseDialog {

    protected Context context;
    protected Dialog dialog;
    protected View contentView;

    public BaseDialog(Context context) {
        this.context = context;
        contentView = LayoutInflater.from(context).inflate(getLayoutId(), null);
    }

    @LayoutRes
    protected abstract int getLayoutId();

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public BaseDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public BaseDialog setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
        return this;
    }
}
