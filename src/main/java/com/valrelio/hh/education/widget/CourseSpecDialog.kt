/*
 * Shows a full-width bottom sheet of course specifications that is filtered by reserve mode.
 * Tapping an item updates the price text and selectedSpec, and submit reports selectedSpec to the
 * listener. Call build() first, then bindData. The first bindData creates the adapter and attaches
 * it to specLayout once; later calls only refresh the layout. Because the adapter keeps specList,
 * bindData refills that same list in place.
 */
package com.valrelio.hh.education.widget

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.valrelio.hh.education.R
import com.valrelio.hh.education.adapter.CourseSpecAdapter
import com.valrelio.hh.education.model.CourseDetailEntity
import com.valrelio.hh.education.model.CourseSpecEntity
import com.renvafen.utils.ScreenUtil
import com.renvafen.utils.ToastUtils
import com.renvafen.widget.BaseDialog

class CourseSpecDialog(context: Context) : BaseDialog(context), View.OnClickListener {

    private var priceView: TextView? = null
    private var specLayout: AutoFlowLayout<CourseSpecEntity>? = null
    private var adapter: CourseSpecAdapter? = null
    private var selectedSpec: CourseSpecEntity? = null
    private var reserveMode: Boolean = false
    private var listener: CourseSpecSelectListener? = null
    /**
     * This is the list instance the adapter was built with. It is cleared and refilled, never
     * replaced, so notifyDataChanged shows the new items.
     */
    private val specList = ArrayList<CourseSpecEntity>()

    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_dialog_cancel -> {
                dismiss()
            }

            R.id.tv_dialog_submit -> {
                // Submit checks the flow layout's selectedView, not selectedSpec.
                if (specLayout?.selectedView == null) {
                    ToastUtils.show(context, "请选择课程规格")
                } else {
                    listener?.onSpecSelected(selectedSpec)
                    dismiss()
                }
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_course_select_spec
    }

    fun bindData(entity: CourseDetailEntity?, reserveMode: Boolean): CourseSpecDialog {
        specList.clear()
        val specEntities: ArrayList<CourseSpecEntity>? = entity?.specList
        if (specEntities != null && specEntities.isNotEmpty()) {
            for (spec in specEntities) {
                // Reserve mode, or a course whose isReserve is 1, keeps only specs with isOrdinary
                // 2; otherwise only isOrdinary 1 is kept. For example, with isOrdinary values [1,
                // 2, 2] and neither flag set, only the first spec is kept. Any other value is
                // dropped in both modes.
                if (reserveMode || entity!!.isReserve == 1) {
                    if (spec.isOrdinary == 2) {
                        specList.add(spec)
                    }
                } else {
                    if (spec.isOrdinary == 1) {
                        specList.add(spec)
                    }
                }
            }
        }
        // this.reserveMode still holds the previous call's mode here, which is why it is updated
        // only at the end. The selection falls back to the first spec when none exists yet or the
        // mode flipped. If the filtered list is empty, the old selectedSpec and price stay.
        if ((selectedSpec == null || this.reserveMode != reserveMode) && specList.isNotEmpty()) {
            selectedSpec = specList[0]
            // A price of 99 renders as "¥99 ", with a trailing space.
            priceView?.text = String.format("¥%1\$s ", selectedSpec?.price)
        }
        if (adapter == null) {
            adapter = CourseSpecAdapter(context, specList, R.layout.list_item_course_select_spec)
            specLayout?.setAdapter(adapter)
            specLayout?.setOnItemClickListener(object : AutoFlowLayout.OnItemClickListener {
                override fun onItemClick(index: Int, item: View?) {
                    // The tapped index is a position in specList, which backs the adapter.
                    val entity: CourseSpecEntity? = adapter?.getItem(index)
                    priceView?.text = String.format("¥%1\$s ", entity?.price)
                    selectedSpec = entity
                }
            })
        } else {
            specLayout?.notifyDataChanged()
        }
        this.reserveMode = reserveMode
        return this
    }

    fun setListener(listener: CourseSpecSelectListener?): CourseSpecDialog {
        this.listener = listener
        return this
    }

    fun build(): CourseSpecDialog {
        priceView = contentView.findViewById<TextView>(R.id.tv_course_price)
        specLayout = contentView.findViewById<AutoFlowLayout<CourseSpecEntity>>(R.id.fl_course_spec)
        contentView.findViewById<ImageView>(R.id.iv_dialog_cancel).setOnClickListener(this)
        contentView.findViewById<TextView>(R.id.tv_dialog_submit).setOnClickListener(this)
        dialog = Dialog(context, R.style.ActionSheetDialogStyle)
        dialog.setContentView(
            contentView,
            ViewGroup.LayoutParams(
                ScreenUtil.getScreenWidth(
                    context
                ), ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        // The sheet is anchored bottom-start with zero x and y offsets, so the full-width sheet
        // sits flush against the bottom edge.
        dialog.window?.setGravity(Gravity.START or Gravity.BOTTOM)
        val layoutParams: WindowManager.LayoutParams? = dialog.window?.attributes
        layoutParams?.x = 0
        layoutParams?.y = 0
        dialog.window?.setAttributes(layoutParams)
        return this
    }

    interface CourseSpecSelectListener {
        fun onSpecSelected(spec: CourseSpecEntity?)
    }
}
