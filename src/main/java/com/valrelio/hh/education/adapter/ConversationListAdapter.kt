/*
 * Renders chat conversations in a recycler list and passes row taps to a ConversationListener. For
 * each conversation, convert fills the avatar and name through the group or user helper, chosen by
 * isGroup. It then sets the unread badge, a smiley-rendered digest of the last message, its
 * timestamp and a send-failure mark. The main swipe area calls onItemClick and the delete button
 * calls onDelete, and both do nothing if no listener was set. setHeaderClickListener works apart
 * from the rows: clicking the header posts a StartBrotherEvent on RxBus.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.valrelio.hh.education.R
import com.valrelio.hh.education.base.RxBus
import com.valrelio.hh.education.model.event.StartBrotherEvent
import com.valrelio.hh.education.ui.institute.FollowMsgFragment
import com.hyphenate.chat.EMConversation
import com.hyphenate.chat.EMMessage
import com.hyphenate.easeui.controller.EaseUIGroup
import com.hyphenate.easeui.controller.EaseUIUser
import com.hyphenate.easeui.utils.EaseCommonUtils
import com.hyphenate.easeui.utils.EaseSmileUtils
import com.hyphenate.util.DateUtils
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.base.ViewHolder
import java.util.ArrayList
import java.util.Date

class ConversationListAdapter(context: Context, data: ArrayList<EMConversation>, layoutId: Int) :
        CommonAdapter<EMConversation>(context, data, layoutId) {
    private var listener: ConversationListener? = null

    fun setHeaderClickListener(headerView: View) {
        headerView.setOnClickListener(View.OnClickListener {
            // A new FollowMsgFragment is built on each click rather than reused.
            RxBus.getInstance().post(StartBrotherEvent(FollowMsgFragment()))
        })
    }

    fun setListener(listener: ConversationListener) {
        this.listener = listener
    }

    override fun convert(viewHolder: ViewHolder, item: EMConversation, position: Int) {
        val username = item.conversationId()
        //头像姓名
        val avatar = viewHolder.getView<ImageView>(R.id.iv_chat_avatar)
        val name = viewHolder.getView<TextView>(R.id.tv_chat_name)
        // The conversation id is written as the name first. The same TextView is then handed to
        // the group or user helper below.
        name.setText(username)
        if (item.isGroup) {
            val group = EaseUIGroup(mContext, username, avatar, name)
            group.setAvatarStyle(EaseUIGroup.AVATAR_STYLE_ROUND)
                    .setAvatarPlace(R.drawable.list_chat_group_place)
                    .showAvatarName()
        } else {
            val user = EaseUIUser(mContext, username, avatar, name)
            user.setAvatarStyle(EaseUIUser.AVATAR_STYLE_ROUND)
                    .setAvatarPlace(R.drawable.list_item_place_photo)
                    .showUserAvatarName()
        }
        //消息数量
        val unreadMsgCount = item.unreadMsgCount
        with(viewHolder.getView<TextView>(R.id.tv_unread_count)) {
            // INVISIBLE rather than GONE keeps the badge's space in the layout, so a count of 0
            // does not shift the rest of the row.
            visibility = if (unreadMsgCount > 0) View.VISIBLE else View.INVISIBLE
            text = unreadMsgCount.toString()

        }
        val lastMessage = item.lastMessage
        val messageDigest = EaseCommonUtils.getMessageDigest(lastMessage, mContext)
        //消息摘要
        viewHolder.setText(R.id.tv_chat_content, EaseSmileUtils.getSmiledText(mContext, messageDigest))
        //消息时间
        val msgTime = lastMessage.msgTime
        viewHolder.setText(R.id.tv_chat_time, DateUtils.getTimestampString(Date(msgTime)))
        //发送消息失败
        viewHolder.setVisible(R.id.iv_msg_failure, lastMessage.direct() == EMMessage.Direct.SEND
                && lastMessage.status() == EMMessage.Status.FAIL)

        // Both listeners are rebound on every bind, so a recycled row reports the conversation it
        // currently shows.
        viewHolder.setOnClickListener(R.id.ll_swipe_main, View.OnClickListener {
            listener?.onItemClick(item)
        })
        viewHolder.setOnClickListener(R.id.tv_swipe_delete, View.OnClickListener {
            listener?.onDelete(item)
        })

    }

    interface ConversationListener {
        fun onItemClick(conversation: EMConversation)
        fun onDelete(conversation: EMConversation)
    }
}
