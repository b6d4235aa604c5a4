/*
 * Lets the user tag a friend as family (1) or teacher (2), shown through the isSelected state of
 * two frames, and reports the choice on submit. classType survives between shows. show() reapplies
 * the highlight, so reopening displays the last choice, which is family by default. build() must
 * run before show() so the frames exist when updateSelection touches them.
 */
package com.valrelio.hh.education.widget

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.valrelio.hh.education.R
import com.renvafen.utils.ScreenUtil
import com.renvafen.widget.BaseDialog

/**
 * 好友关系分类选择弹窗。
 */
class FriendClassifyDialog(context: Context) : BaseDialog(context), View.OnClickListener {

    private var familyView: FrameLayout? = null
    private var teacherView: FrameLayout? = null
    private var listener: ClassifyListener? = null
    /** 1=家人, 2=老师 */
    private var classType = 1

    /**
     * Only the values 1 and 2 change the highlight; any other value leaves both frames as they
     * were.
     */
    private fun updateSelection() {
        when (classType) {
            1 -> { familyView?.isSelected = true; teacherView?.isSelected = false }
            2 -> { familyView?.isSelected = false; teacherView?.isSelected = true }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.fl_classify_family -> { classType = 1; updateSelection() }
            R.id.fl_classify_teacher -> { classType = 2; updateSelection() }
            // The dialog is dismissed before the listener runs. With no listener set, submit just
            // closes the dialog.
            R.id.tv_dialog_submit -> { dismiss(); listener?.onClassifySelected(classType) }
        }
    }

    override fun getLayoutId(): Int = R.layout.dialog_friend_classify

    fun setListener(listener: ClassifyListener): FriendClassifyDialog {
        this.listener = listener
        return this
    }

    fun build(): FriendClassifyDialog {
        familyView = contentView.findViewById(R.id.fl_classify_family)
        teacherView = contentView.findViewById(R.id.fl_classify_teacher)
        familyView?.setOnClickListener(this)
        teacherView?.setOnClickListener(this)
        contentView.findViewById<TextView>(R.id.tv_dialog_submit).setOnClickListener(this)

        dialog = Dialog(context, R.style.AlertDialogStyle)
        val width = (ScreenUtil.getScreenWidth(context) * 0.75f).toInt()
        dialog.setContentView(contentView, ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT))
        return this
    }

    override fun show() {
        super.show()
        // This runs after super.show(), so the highlight matches classType each time the dialog
        // appears.
        updateSelection()
    }

    interface ClassifyListener {
        fun onClassifySelected(type: Int)
    }
}
