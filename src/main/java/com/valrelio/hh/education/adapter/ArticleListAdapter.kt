/*
 * Binds each article to a row with its institute name, cover image with placeholder, title,
 * summary, read count and publish time.
 */
package com.valrelio.hh.education.adapter

import android.content.Context

import com.valrelio.hh.education.DateTimeUtil
import com.valrelio.hh.education.R
import com.valrelio.hh.education.model.ArticleListEntity
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.base.ViewHolder

class ArticleListAdapter(context: Context, data: ArrayList<ArticleListEntity>, layoutId: Int) : CommonAdapter<ArticleListEntity>(context, data, layoutId) {

    override fun convert(viewHolder: ViewHolder, item: ArticleListEntity, position: Int) {
        viewHolder.setText(R.id.tv_institute_name, item.agencyName)
        viewHolder.setImageUrl(R.id.iv_message_avatar, item.newsImg, R.drawable.list_item_place_photo, 4)
        viewHolder.setText(R.id.tv_message_title, item.newsTitle)
        viewHolder.setText(R.id.tv_message_content, item.newsSummary)
        // The count is shown followed by the word "阅读".
        viewHolder.setText(R.id.tv_read_count, item.newsQuantity.toString() + "阅读")
        // createTime is parsed first and then formatted as a time relative to now.
        viewHolder.setText(R.id.tv_publish_time, DateTimeUtil.formatRelativeTimeWithUpdate(DateTimeUtil.parseDateTime(item.createTime)))
    }
}
