/*
 * Binds selectable red-packet rows: the amount with a shrunken currency sign, the title, the
 * minimum spend needed, a dotted validity range from the parsed start and end times, and a check
 * mark that follows the entity's selected flag.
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

class RedPacketAdapter(context: Context, data: ArrayList<RedPacketEntity>, layoutId: Int) : CommonAdapter<RedPacketEntity>(context, data, layoutId) {

    override fun convert(viewHolder: ViewHolder, item: RedPacketEntity, position: Int) {
        viewHolder.run {
            item.run {
                val spannedMoney = SpannableString("¥" + DateTimeUtil.formatNumber(money))
                // Only index 0, the ¥ sign, is drawn at half size; the digits keep the full text
                // size.
                spannedMoney.setSpan(RelativeSizeSpan(0.5f), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                setText(R.id.tv_rp_money, spannedMoney)
                setText(R.id.tv_rp_title, name)
                setText(R.id.tv_rp_summary, "(付款满${DateTimeUtil.formatNumber(fullMoney)}元可使用)")
                val startDate = DateTimeUtil.parseDateTime(startTime)
                val endDate = DateTimeUtil.parseDateTime(endTime)
                setText(R.id.tv_expired_date, "有效期：${DateTimeUtil.formatDottedDate(startDate)}-${DateTimeUtil.formatDottedDate(endDate)}")
                // The check icon mirrors isSelected, so a toggle must update the entity and rebind
                // the row.
                setSelected(R.id.iv_check, isSelected)
            }
        }
    }
}
