/*
 * Binds red-packet rows for the usable, used and expired lists. It shares the amount, title,
 * spending threshold and validity layout with the selectable variant, but adds a status label and
 * a selected row state in place of a check mark.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan

import com.valrelio.hh.education.DateTimeUtil
import com.valrelio.hh.education.R
import com.valrelio.hh.education.model.RedPacketEntity
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.base.ViewHolder

/**
 * 各类型（可使用、已使用、已过期）红包的列表适配器
 */
class RedPacketStatusAdapter(context: Context, data: ArrayList<RedPacketEntity>, layoutId: Int) : CommonAdapter<RedPacketEntity>(context, data, layoutId) {

    override fun convert(viewHolder: ViewHolder, item: RedPacketEntity, position: Int) {
        viewHolder.run {
            item.run {
                val status = isUse
                // The whole row is marked selected only when isUse is 1, so selector drawables in
                // the row can set usable packets apart from used or expired ones.
                getConvertView().isSelected = status == 1
                val spannedMoney = SpannableString("¥" + DateTimeUtil.formatNumber(money))
                spannedMoney.setSpan(RelativeSizeSpan(0.5f), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                setText(R.id.tv_rp_money, spannedMoney)
                setText(R.id.tv_rp_title, name)
                setText(R.id.tv_rp_summary, "(付款满${DateTimeUtil.formatNumber(fullMoney)}元可使用)")
                val startDate = DateTimeUtil.parseDateTime(startTime)
                val endDate = DateTimeUtil.parseDateTime(endTime)
                setText(R.id.tv_expired_date, "有效期：${DateTimeUtil.formatDottedDate(startDate)}-${DateTimeUtil.formatDottedDate(endDate)}")
                // Code 1 maps to usable and 3 to expired; any other value, such as 2 or 0, reads
                // as used.
                val statusText = when(status) {
                    1 -> "可使用"
                    3 -> "已过期"
                    else -> "已使用"
                }
                setText(R.id.tv_rp_status, statusText)
            }
        }
    }
}
