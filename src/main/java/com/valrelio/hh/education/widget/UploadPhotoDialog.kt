/*
 * Presents a bottom sheet with camera, album and cancel choices, and reports the first two to an
 * OnUploadPhotoListener. initView wires the three text views and builds a full-width Dialog
 * anchored to the bottom-left, so it must run before the dialog is used. setListener can be
 * chained before or after it. If no listener is set, every choice only calls dismiss().
 */
package com.valrelio.hh.education.widget

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.valrelio.hh.education.R
import com.renvafen.utils.ScreenUtil
import com.renvafen.widget.BaseDialog

class UploadPhotoDialog(context: Context) : BaseDialog(context), View.OnClickListener {
    private var listener: OnUploadPhotoListener? = null

    override fun onClick(view: View) {
        when (view.id) {
            R.id.tv_dialog_cancel -> dismiss()
            R.id.tv_start_camera -> {
                // Here dismiss() is called before the callback, the reverse of OrderPayDialog, so
                // the camera or album flow starts after the sheet has been dismissed.
                dismiss()
                listener?.onCamera()
            }
            R.id.tv_start_album -> {
                dismiss()
                listener?.onAlbum()
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_upload_photo
    }

    fun setListener(l: OnUploadPhotoListener): UploadPhotoDialog {
        listener = l
        return this
    }

    fun initView(): UploadPhotoDialog {
        contentView.findViewById<TextView>(R.id.tv_start_camera).setOnClickListener(this)
        contentView.findViewById<TextView>(R.id.tv_start_album).setOnClickListener(this)
        contentView.findViewById<TextView>(R.id.tv_dialog_cancel).setOnClickListener(this)

        dialog = Dialog(context, R.style.ActionSheetDialogStyle)
        // The width is the full screen and the height wraps; the window settings below then place
        // the sheet at the bottom-left with no offset, the same as OrderPayDialog.
        dialog.setContentView(contentView, ViewGroup.LayoutParams(ScreenUtil.getScreenWidth(context), ViewGroup.LayoutParams.WRAP_CONTENT))

        // 设置Window 位置
        val dialogWindow = dialog.window
        dialogWindow?.setGravity(Gravity.START or Gravity.BOTTOM)
        val lp = dialogWindow?.attributes
        lp?.x = 0
        lp?.y = 0
        dialogWindow?.attributes = lp
        return this
    }

    /**
     * Implementations choose the photo source themselves; neither method receives an argument, so
     * any state they need must come from the caller.
     */
    interface OnUploadPhotoListener {
        /**相机*/
        fun onCamera()

        /**相册*/
        fun onAlbum()
    }
}
