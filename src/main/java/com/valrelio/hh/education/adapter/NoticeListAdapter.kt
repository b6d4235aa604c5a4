/*
 * Binds notice rows with title, creation time and content; the content gets a two-character
 * lead-in painted invisible so its first line looks indented.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan

import com.valrelio.hh.education.R
import com.valrelio.hh.education.model.NoticeListEntity
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.base.ViewHolder

/**
 * 公告列表适配器
 */
class NoticeListAdapter(context: Context, data: ArrayList<NoticeListEntity>, layoutId: Int) : CommonAdapter<NoticeListEntity>(context, data, layoutId) {

    override fun convert(viewHolder: ViewHolder, item: NoticeListEntity, position: Int) {
        viewHolder.run {
            setText(R.id.tv_notice_title, item.title)
            setText(R.id.tv_notice_time, item.createTime)
            // 前两个字设为透明色，用作首行缩进
            val spannable = SpannableStringBuilder("缩进${item.content}")
            // Colour 0 is fully transparent in ARGB, and the span end of 2 must match the length
            // of the prepended prefix.
            spannable.setSpan(ForegroundColorSpan(0), 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            setText(R.id.tv_notice_content, spannable)
        }
    }
}
