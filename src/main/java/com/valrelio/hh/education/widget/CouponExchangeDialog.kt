/*
 * Collects a coupon redemption code in an input dialog that is 80% of the screen width, and hands
 * the trimmed code to a CouponSubmitListener. build() must run before setNegativeListener and
 * setSubmitListener. Both attach click handlers to buttons that stay null until build() finds
 * them, so calling them earlier does nothing.
 */
package com.valrelio.hh.education.widget

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.valrelio.hh.education.R
import com.renvafen.utils.ScreenUtil
import com.renvafen.utils.ToastUtils
import com.renvafen.widget.BaseDialog

/**
 * 优惠券兑换码输入弹窗。
 */
class CouponExchangeDialog(context: Context) : BaseDialog(context) {

    private var codeInput: EditText? = null
    private var negativeButton: Button? = null
    private var positiveButton: Button? = null

    override fun getLayoutId(): Int = R.layout.dialog_coupon_exchange

    fun setNegativeListener(listener: View.OnClickListener?): CouponExchangeDialog {
        negativeButton?.setOnClickListener {
            listener?.onClick(it)
            // The dialog closes after the caller's listener runs, and it still closes when that
            // listener is null.
            dialog.dismiss()
        }
        return this
    }

    fun setSubmitListener(listener: CouponSubmitListener?): CouponExchangeDialog {
        positiveButton?.setOnClickListener {
            // Trimming makes whitespace-only input count as empty, which shows the toast and keeps
            // the dialog open.
            val code = codeInput?.text.toString().trim()
            if (code.isEmpty()) {
                ToastUtils.show(context, "请输入兑换码")
            } else {
                // The code reaches the listener only when it is non-empty, and the dialog closes
                // only on this branch.
                listener?.onSubmit(code)
                dialog.dismiss()
            }
        }
        return this
    }

    fun build(): CouponExchangeDialog {
        codeInput = contentView.findViewById(R.id.et_coupon_code)
        negativeButton = contentView.findViewById(R.id.btn_dialog_negative)
        positiveButton = contentView.findViewById(R.id.btn_dialog_positive)

        dialog = Dialog(context, R.style.InputDialogStyle)
        val width = (ScreenUtil.getScreenWidth(context) * 0.8f).toInt()
        dialog.setContentView(contentView, ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT))
        return this
    }

    interface CouponSubmitListener {
        fun onSubmit(code: String)
    }
}
