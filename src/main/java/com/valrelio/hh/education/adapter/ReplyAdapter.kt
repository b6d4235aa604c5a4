/*
 * Binds course reviews into rows showing the avatar, user name, time, comment, a five-star strip
 * and an optional reply line. The star strip is a nested horizontal RecyclerView rebuilt on every
 * bind. The reply line gets a label chosen by replyType, and the label is coloured through a span.
 */
package com.valrelio.hh.education.adapter

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.CharacterStyle
import android.text.style.ForegroundColorSpan
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.content.Context
import com.valrelio.hh.education.R
import com.valrelio.hh.education.model.CommonRatingEntity
import com.valrelio.hh.education.model.CourseReplyEntity
import com.renvafen.adapter.recyclerview.base.ViewHolder
import com.renvafen.adapter.recyclerview.CommonAdapter
import java.util.ArrayList

class ReplyAdapter(context: Context, data: ArrayList<CourseReplyEntity>, layoutId: Int)
    : CommonAdapter<CourseReplyEntity>(context, data, layoutId) {
    override fun convert(viewHolder: ViewHolder, entity: CourseReplyEntity, position: Int) {
        viewHolder.setImageUrl(R.id.iv_user_avatar, entity.avatar, R.drawable.ic_user_avatar_default)
        viewHolder.setText(R.id.tv_user_name, entity.username)
        viewHolder.setText(R.id.tv_reply_time, entity.commentTime)
        // Star i+1 is full once the rating reaches it. A rating of 3 yields full, full, full,
        // empty, empty.
        val datas = ArrayList<CommonRatingEntity>()
        for (i in 0..4) {
            datas.add(CommonRatingEntity(entity.rating >= i + 1))
        }
        // A new adapter and layout manager replace the previous ones on each bind, so a recycled
        // row never keeps another review's stars.
        val rvReplyRating = viewHolder.getView(R.id.rv_reply_rating) as RecyclerView
        val ratingAdapter = RatingAdapter(mContext, datas, R.layout.recycler_item_reply_rating)
        val layoutManager = LinearLayoutManager(mContext)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        rvReplyRating.layoutManager = layoutManager
        rvReplyRating.adapter = ratingAdapter
        viewHolder.setText(R.id.tv_comment_content, entity.commentText)
        // A null reply becomes empty, which later hides the reply view even though the label alone
        // still forms the span text.
        val content = entity.replyText ?: ""
        // A replyType of 1 picks the first label, and any other value picks the second.
        val addContent = "${when (entity.replyType) {
            1 -> "平台回复: "
            else -> "机构回复: "
        }}$content"
        val spanText = SpannableStringBuilder(addContent)
        val wrap = CharacterStyle.wrap(ForegroundColorSpan(mContext.resources.getColor(R.color.colorPrimary)))
        // Both labels are four characters long, so indices 0 to 4 colour just the label and leave
        // the colon and reply text uncoloured.
        spanText.setSpan(wrap, 0, 4, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        // Visibility follows the raw reply rather than addContent, which is never empty because of
        // the label.
        viewHolder.setVisible(R.id.tv_reply_content, content.length > 0)
        viewHolder.setText(R.id.tv_reply_content, spanText)
    }
}
