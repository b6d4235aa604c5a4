/*
 * Renders each reply as one line of text with the sender's name coloured and tappable. For an
 * answer it also colours the recipient's name and makes it tappable. Taps go to the listener set
 * through setListener as the user id and ease id of the name tapped. LinkMovementMethod is set on
 * the view so that the ClickableSpans get touch events.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.CharacterStyle
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView

import com.valrelio.hh.education.R
import com.valrelio.hh.education.model.DynamicReplyEntity
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.base.ViewHolder

class DynamicReplyAdapter(context: Context, data: ArrayList<DynamicReplyEntity>, layoutId: Int) : CommonAdapter<DynamicReplyEntity>(context, data, layoutId) {

    /**
     * While null, taps on names do nothing because of the safe calls.
     */
    private var listener: ReplyClickListener? = null

    interface ReplyClickListener {
        fun onUserClick(userId: String?, easeId: String?)
    }

    fun setListener(listener: ReplyClickListener) {
        this.listener = listener
    }

    override fun convert(viewHolder: ViewHolder, item: DynamicReplyEntity, position: Int) {
        val tvReplyContent = viewHolder.getView<TextView>(R.id.tv_reply_content)
        // Null fields become empty strings, so the span ranges below stay inside the text; an
        // empty name gives a zero-length span.
        val content = item.content ?: ""
        val userName = item.fromName ?: ""
        val replyName = item.toName ?: ""
        if (item.answer) {
            // The text is sender + "回复" (two chars) + recipient + "：" + content, so the recipient
            // starts at userName.length + 2: for names "Ann" and "Bo" it covers 5 to 7.
            val spanString = SpannableStringBuilder(userName + "回复" + replyName + "：" + content)
            val nameSpanColor = ForegroundColorSpan(mContext.resources.getColor(R.color.dynamic_reply_name_color))
            // wrap gives each range its own span object; setting one span instance twice on a
            // Spannable would only move it to the second range.
            spanString.setSpan(CharacterStyle.wrap(nameSpanColor), 0, userName.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
            spanString.setSpan(CharacterStyle.wrap(nameSpanColor), userName.length + 2, userName.length + 2 + replyName.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)

            // A tap on the sender's name reports fromId and fromEaseId.
            spanString.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View?) {
                    listener?.onUserClick(item.fromId, item.fromEaseId)
                }

                override fun updateDrawState(ds: TextPaint?) {
                    // Not calling super skips the default link colour and underline, so the name
                    // keeps the colour from the ForegroundColorSpan.
                    ds?.isUnderlineText = false
                }
            }, 0, userName.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
            // A tap on the recipient's name reports toId and toEaseId.
            spanString.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View?) {
                    listener?.onUserClick(item.toId, item.toEaseId)
                }

                override fun updateDrawState(ds: TextPaint?) {
                    ds?.isUnderlineText = false
                }
            }, userName.length + 2, userName.length + 2 + replyName.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
            tvReplyContent.text = spanString
        } else {
            // A plain reply reads sender + "：" + content; the colour span is set only once here,
            // so it is used without wrap.
            val spanString = SpannableStringBuilder(userName + "：" + content)
            val nameSpanColor = ForegroundColorSpan(mContext.resources.getColor(R.color.dynamic_reply_name_color))
            spanString.setSpan(nameSpanColor, 0, userName.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)

            spanString.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View?) {
                    listener?.onUserClick(item.fromId, item.fromEaseId)
                }

                override fun updateDrawState(ds: TextPaint?) {
                    ds?.isUnderlineText = false
                }
            }, 0, userName.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
            tvReplyContent.text = spanString
        }
        // Without this movement method the TextView does not pass taps to its ClickableSpans.
        tvReplyContent.movementMethod = LinkMovementMethod.getInstance()
    }
}
