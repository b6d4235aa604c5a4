/*
 * Shows a success dialog with a title and a close icon, sized to 75% of the screen width. build()
 * looks up the views and creates the Dialog, so it must run before setTitleText, which otherwise
 * finds titleView null and drops the text.
 */
package com.valrelio.hh.education.widget

import android.app.Dialog
import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.valrelio.hh.education.R
import com.renvafen.utils.ScreenUtil
import com.renvafen.widget.BaseDialog

/**
 * 操作成功弹窗（宽度为屏幕宽度的 75%，含标题 + 取消按钮）。
 */
class ActionSuccessDialog(context: Context) : BaseDialog(context) {

    private var titleView: TextView? = null

    override fun getLayoutId(): Int = R.layout.dialog_action_success

    fun setTitleText(title: String): ActionSuccessDialog {
        titleView?.text = title
        return this
    }

    fun build(): ActionSuccessDialog {
        titleView = contentView.findViewById(R.id.tv_dialog_title)
        val cancelBtn = contentView.findViewById<ImageView>(R.id.iv_dialog_cancel)
        cancelBtn.setOnClickListener { dismiss() }

        dialog = Dialog(context, R.style.AlertDialogStyle)
        // For example, a 1080 px wide screen gives 810 px; the height wraps the content.
        val width = (ScreenUtil.getScreenWidth(context) * 0.75f).toInt()
        dialog.setContentView(contentView, ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT))
        return this
    }
}
