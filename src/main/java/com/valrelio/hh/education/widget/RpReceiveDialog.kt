/*
 * Shows a red-packet pop-up that displays an amount and calls dismiss() when either the cancel
 * image or the receive image is tapped. initView must be called before setRpMoney, because the
 * amount view stays null until then and the setter would change nothing. Both setters return the
 * dialog so calls can be chained.
 */
package com.valrelio.hh.education.widget

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.valrelio.hh.education.DateTimeUtil
import com.valrelio.hh.education.R
import com.renvafen.widget.BaseDialog

class RpReceiveDialog(context: Context) : BaseDialog(context), View.OnClickListener {

    // 红包金额显示
    private var rpMoneyView: TextView? = null

    override fun onClick(view: View) {
        when (view.id) {
            R.id.iv_dialog_cancel -> dismiss()
            // Tapping receive only calls dismiss(); this class runs no callback and no other
            // action for it.
            R.id.iv_rp_receiver -> // 领取红包
                dismiss()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_rp_receive
    }

    /** 设置红包金额 */
    fun setRpMoney(money: Double): RpReceiveDialog {
        rpMoneyView?.text = DateTimeUtil.formatNumber(money)
        return this
    }

    fun initView(): RpReceiveDialog {
        rpMoneyView = contentView.findViewById(R.id.tv_rp_money) as TextView?
        contentView.findViewById<ImageView>(R.id.iv_dialog_cancel).setOnClickListener(this)
        contentView.findViewById<ImageView>(R.id.iv_rp_receiver).setOnClickListener(this)

        dialog = Dialog(context, R.style.AlertDialogStyle)
        // The alert style is used with parent-matching width, and unlike the sheet dialogs no
        // window gravity or offsets are set.
        dialog.setContentView(contentView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return this
    }
}
