/*
 * Shows a payment sheet along the bottom of the screen for an order. It displays the amount to pay
 * and lets the user pick one of two payment layouts. Red-packet, coupon and submit taps go to an
 * OnPayActionListener, together with the course spec currently held. initView must run first,
 * because it looks up every view and builds the Dialog; until then the setters only touch null
 * fields and change nothing. Every setter returns this so calls can be chained, and setCourseSpec
 * should come before setCourseInfo because the price is read from the spec.
 */
package com.valrelio.hh.education.widget

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.valrelio.hh.education.R
import com.valrelio.hh.education.model.AdviserDetailEntity
import com.valrelio.hh.education.model.CourseDetailEntity
import com.valrelio.hh.education.model.CourseSpecEntity
import com.renvafen.utils.ScreenUtil
import com.renvafen.widget.BaseDialog
import java.text.DecimalFormat

class OrderPayDialog(context: Context) : BaseDialog(context), View.OnClickListener {
    private var priceView: TextView? = null
    private var alipayLayout: LinearLayout? = null
    private var wechatLayout: LinearLayout? = null
    private var rpLayout: LinearLayout? = null
    private var couponLayout: LinearLayout? = null
    private var rpText: TextView? = null
    private var couponText: TextView? = null

    // 课程选中的规格信息
    private var courseSpec: CourseSpecEntity? = null
    // 支付方式
    private var payType = 1
    private var listener: OnPayActionListener? = null

    override fun onClick(view: View) {
        when (view.id) {
            R.id.iv_dialog_cancel -> dismiss()
            R.id.ll_select_rp -> {
                // The red-packet and coupon taps hand the current spec, possibly null, to the
                // listener before calling dismiss(), so the caller can open its own picker for
                // that spec.
                listener?.onSelectRp(courseSpec)
                dismiss()
            }
            R.id.ll_select_coupon -> {
                listener?.onSelectCoupon(courseSpec)
                dismiss()
            }
            R.id.ll_pay_alipay -> {
                alipayLayout?.isSelected = true
                wechatLayout?.isSelected = false
                // Payment code 1 goes with the alipay layout and 2 with the wechat layout; the
                // field's starting value of 1 agrees with the preselection made in initView.
                payType = 1
            }
            R.id.ll_pay_wechat -> {
                alipayLayout?.isSelected = false
                wechatLayout?.isSelected = true
                payType = 2
            }
            R.id.tv_dialog_submit -> {
                // Submit reports the last chosen payment code and whatever spec setCourseSpec
                // stored, which may be null.
                listener?.onSubmit(payType, courseSpec)
                dismiss()
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_order_pay
    }

    /** 当前可用优惠券数量 */
    fun setCouponCount(count: Int): OrderPayDialog {
        // With a positive count the text shows it, so 3 becomes "3张可用"; otherwise only the hint is
        // set, and any text already in the view stays visible.
        if (count > 0) {
            couponText?.text = String.format("%1\$s张可用", count)
        } else {
            couponText?.hint = "暂无可用优惠券"
        }
        return this
    }

    /** 付款金额, */
    fun setAdviser(adviser: AdviserDetailEntity?): OrderPayDialog {
        // The adviser amount is inserted as it stands, without the two-decimal formatting used for
        // courses, and both discount rows are hidden.
        priceView?.text = String.format("¥%1\$s", adviser?.adviserAmount)
        // 选择优惠券和红包隐藏
        rpLayout?.visibility = View.GONE
        couponLayout?.visibility = View.GONE
        return this
    }

    /** 付款金额, */
    fun setCourseInfo(course: CourseDetailEntity?, isGroup: Boolean): OrderPayDialog {
        // A selected spec's price takes precedence over the course price; a missing price, coupon
        // or red packet counts as 0.0.
        val price = (if (courseSpec == null) course?.price else courseSpec?.price) ?: 0.0// 选中的价格
        val couponMoney = course?.couponMoney ?: 0.0 // 选中的优惠券
        val rpMoney = course?.rpMoney ?: 0.0 // 选中的红包
        val decimalFormat = DecimalFormat("0.00")
        // For a non-group order the shown amount is price minus coupon minus red packet at two
        // decimals, so 100.0 - 10.0 - 5.0 gives "¥85.00"; group orders show groupPrice unformatted
        // and ignore both discounts.
        priceView?.text = String.format("¥%1\$s", if (isGroup) course?.groupPrice else decimalFormat.format(price - couponMoney - rpMoney))
        // An empty string leaves room for the hint set by setCouponCount, but any count text set
        // there earlier is overwritten here, so call order decides which one appears.
        couponText?.text = if (couponMoney > 0) String.format("-¥%1\$s", couponMoney) else ""
        rpText?.text = if (rpMoney > 0) String.format("-¥%1\$s", rpMoney) else ""
        // Both discount rows are hidden for group orders and shown again otherwise, so repeated
        // calls can switch between the two modes.
        rpLayout?.visibility = if (isGroup) View.GONE else View.VISIBLE
        couponLayout?.visibility = if (isGroup) View.GONE else View.VISIBLE
        return this
    }

    /** 当前选择的课程规格 */
    fun setCourseSpec(spec: CourseSpecEntity?): OrderPayDialog {
        courseSpec = spec
        return this
    }

    fun setListener(l: OnPayActionListener?): OrderPayDialog {
        listener = l
        return this
    }

    fun initView(): OrderPayDialog {
        // Views are looked up once from the BaseDialog content view; no other method in this class
        // assigns these fields.
        priceView = contentView.findViewById(R.id.tv_order_price) as TextView?
        alipayLayout = contentView.findViewById(R.id.ll_pay_alipay) as LinearLayout?
        wechatLayout = contentView.findViewById(R.id.ll_pay_wechat) as LinearLayout?
        rpLayout = contentView.findViewById(R.id.ll_select_rp) as LinearLayout?
        couponLayout = contentView.findViewById(R.id.ll_select_coupon) as LinearLayout?
        rpText = contentView.findViewById(R.id.tv_select_rp) as TextView?
        couponText = contentView.findViewById(R.id.tv_select_coupon) as TextView?

        contentView.findViewById<ImageView>(R.id.iv_dialog_cancel).setOnClickListener(this)
        alipayLayout?.setOnClickListener(this)
        wechatLayout?.setOnClickListener(this)
        rpLayout?.setOnClickListener(this)
        couponLayout?.setOnClickListener(this)
        contentView.findViewById<TextView>(R.id.tv_dialog_submit).setOnClickListener(this)

        // Only the alipay layout starts selected, matching the default payment code of 1.
        alipayLayout?.isSelected = true

        dialog = Dialog(context, R.style.ActionSheetDialogStyle)
        // The content spans the full screen width and wraps its height.
        dialog.setContentView(contentView, ViewGroup.LayoutParams(ScreenUtil.getScreenWidth(context), ViewGroup.LayoutParams.WRAP_CONTENT))

        // 设置Window 位置
        val dialogWindow = dialog.window
        // Start and bottom gravity with zero offsets pins the window to the bottom-left corner, so
        // with the full width the dialog sits as a sheet along the bottom edge.
        dialogWindow?.setGravity(Gravity.START or Gravity.BOTTOM)
        val lp = dialogWindow?.attributes
        lp?.x = 0
        lp?.y = 0
        dialogWindow?.attributes = lp
        return this
    }

    /**
     * Each callback is invoked from onClick before dismiss() is called, and receives the spec held
     * at the moment of the tap.
     */
    interface OnPayActionListener {
        fun onSelectRp(spec: CourseSpecEntity?)

        fun onSelectCoupon(spec: CourseSpecEntity?)

        fun onSubmit(payType: Int, spec: CourseSpecEntity?)
    }
}
