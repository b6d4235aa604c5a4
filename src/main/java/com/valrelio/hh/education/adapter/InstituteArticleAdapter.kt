/*
 * Binds article rows with a cover image from newsImg (placeholder drawable as fallback), title,
 * summary, read count and creation time. The class is open, so subclasses can override convert.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import com.valrelio.hh.education.R
import com.valrelio.hh.education.model.ArticleListEntity
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.base.ViewHolder

/**
 * @describe：文章列表适配器
 */
open class InstituteArticleAdapter(
    context: Context,
    data: ArrayList<ArticleListEntity>,
    layoutId: Int
) : CommonAdapter<ArticleListEntity>(context, data, layoutId) {

    override fun convert(viewHolder: ViewHolder, item: ArticleListEntity, position: Int) {
        viewHolder.setImageUrl(R.id.iv_article_avatar, item.newsImg, R.drawable.list_item_place_photo)
        viewHolder.setText(R.id.tv_article_title, item.newsTitle)
        viewHolder.setText(R.id.tv_article_summary, item.newsSummary)
        // The count is followed by "阅读", so 120 renders as "120阅读".
        viewHolder.setText(R.id.tv_read_count, "${item.newsQuantity}阅读")
        viewHolder.setText(R.id.tv_article_time, item.createTime)
    }
}
