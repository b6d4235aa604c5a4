/*
 * Renders each notice for the home marquee as a single title line with a fixed notice prefix.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import com.valrelio.hh.education.R
import com.valrelio.hh.education.model.NoticeListEntity
import com.valrelio.hh.education.widget.marqueelayout.MarqueeAdapter
import com.renvafen.adapter.recyclerview.base.ViewHolder

/**
 * 公告跑马灯适配器
 */
class NoticeMarqueeAdapter(context: Context, data: ArrayList<NoticeListEntity>, layoutId: Int)
    : MarqueeAdapter<NoticeListEntity>(context, data, layoutId) {

    override fun convert(viewHolder: ViewHolder, item: NoticeListEntity, position: Int) {
        // A title such as "停课" becomes "公告：停课"; no other notice field is shown.
        viewHolder.setText(R.id.tv_marquee_title, "公告：${item.title}")
    }
}
