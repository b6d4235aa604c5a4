/*
 * Binds coupons to selectable rows. It uses the same amount, type, name, condition, agency and
 * validity text as CouponStatusAdapter, but shows a check mark from each item's isSelected instead
 * of a status label or card selection.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import com.valrelio.hh.education.DateTimeUtil
import com.valrelio.hh.education.R
import com.valrelio.hh.education.model.CouponListEntity
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.base.ViewHolder
import java.util.ArrayList

class SelectableCouponAdapter(context: Context, data: ArrayList<CouponListEntity>, layoutId: Int) :
        CommonAdapter<CouponListEntity>(context, data, layoutId) {
    override fun convert(viewHolder: ViewHolder, item: CouponListEntity, position: Int) {
        //优惠券金额
        with(SpannableString("¥" + DateTimeUtil.formatNumber(item.money))) {
            // The 0.5 size spans index 0 to 1, only the ¥ sign, so the amount after it stays
            // larger.
            setSpan(RelativeSizeSpan(0.5f), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            viewHolder.setText(R.id.tv_coupon_money, this)
        }
        //优惠券分类
        val type = item.type
        // Type 2 is 满额券 and any other value is 满减券, as in CouponStatusAdapter.
        viewHolder.setText(R.id.tv_coupon_type, if (type == 2) "满额券" else "满减券")

        viewHolder.setText(R.id.tv_coupon_title, item.name)
        //优惠券规则
        val couponCondition = when (type) {
            // Type 1 gets the 付款满 wording, and any other type, including 2, gets 消费满. fullMoney is
            // formatted by DateTimeUtil in both cases.
            1 -> "(付款满" + DateTimeUtil.formatNumber(item.fullMoney) + "元可使用)"
            else -> "(消费满" + DateTimeUtil.formatNumber(item.fullMoney) + "元可使用)"
        }
        viewHolder.setText(R.id.tv_coupon_condition, couponCondition)
        //使用机构
        viewHolder.setText(R.id.tv_use_institute, item.agencyName)
        //优惠券，有效期
        val startDate = DateTimeUtil.parseDateTime(item.startTime)
        val endDate = DateTimeUtil.parseDateTime(item.endTime)
        // Both dates pass through parseDateTime and then formatDottedDate, and are joined with a
        // hyphen after the 有效期 prefix.
        viewHolder.setText(R.id.tv_expired_date, "有效期：" + DateTimeUtil.formatDottedDate(startDate)
                + "-" + DateTimeUtil.formatDottedDate(endDate))
        //选中状态
        viewHolder.setChecked(R.id.iv_check, item.isSelected)

    }
}
