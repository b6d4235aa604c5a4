/*
 * Binds purchased-course rows, where orderType 2 marks a group-buy order. Those rows get a tag
 * image, a blank-padded name and a visible group-buy status. Other rows show the plain name, with
 * the tag and status hidden.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import com.valrelio.hh.education.R
import com.valrelio.hh.education.model.BuyingListEntity
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.base.ViewHolder

/**
 * @describe：已购买课程/拼团课适配器
 */
class BuyingListAdapter(context: Context, data: ArrayList<BuyingListEntity>, layoutId: Int) : CommonAdapter<BuyingListEntity>(context, data, layoutId) {

    override fun convert(viewHolder: ViewHolder, entity: BuyingListEntity, position: Int) {
        viewHolder.setImageUrl(R.id.iv_course_avatar, entity.headImage, R.drawable.list_item_place_photo)
        val orderType = entity.orderType
        viewHolder.setVisible(R.id.iv_course_tag, orderType == 2)
        if (orderType == 2) {
            viewHolder.setImageResource(R.id.iv_course_tag, R.drawable.ic_group_buy_tag)
            // For group-buy rows, the name is prefixed with three characters that the next line
            // paints fully transparent, so the visible name starts after a blank gap the width of
            // those characters.
            val spannableString = SpannableStringBuilder("间距;${entity.name}")
            spannableString.setSpan(ForegroundColorSpan(0x00000000), 0, 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            viewHolder.setText(R.id.tv_course_name, spannableString)
        } else {
            viewHolder.setText(R.id.tv_course_name, entity.name)
        }
        viewHolder.setText(R.id.tv_course_summary, entity.introduce)
        viewHolder.setText(R.id.tv_course_price, "¥" + entity.price)
        viewHolder.setVisible(R.id.tv_buying_status, orderType == 2)
        // The status text is set on every row but shown only for group-buy orders. groupStatus 1
        // and 2 map to their own labels, and any other value reads as failed.
        val status = when (entity.groupStatus) {
            1 -> "拼团成功"
            2 -> "拼团中"
            else -> "拼团失败"
        }
        viewHolder.setText(R.id.tv_buying_status, status)
    }
}
