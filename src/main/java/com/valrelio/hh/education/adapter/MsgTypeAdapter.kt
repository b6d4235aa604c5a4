/*
 * Binds each message-category row with an icon and title chosen by message type, plus its time,
 * latest content and an unread dot.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import com.valrelio.hh.education.R
import com.valrelio.hh.education.model.MsgTypeEntity
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.base.ViewHolder
import java.util.ArrayList

class MsgTypeAdapter(context: Context,
                     data: ArrayList<MsgTypeEntity>,
                     layoutRes: Int) : CommonAdapter<MsgTypeEntity>(context, data, layoutRes) {

  override fun convert(viewHolder: ViewHolder, item: MsgTypeEntity, i: Int) {
    val msgType = item.msgType
    // Only msgType 2 counts as a course message. Every other value, including unknown ones, shows
    // the system icon and title.
    viewHolder.setImageResource(R.id.iv_message_type, if (msgType == 2) R.drawable.list_message_item_course else R.drawable.list_message_item_system)
    viewHolder.setText(R.id.tv_message_type, if (msgType == 2) "课程消息" else "系统消息")
    viewHolder.setText(R.id.tv_message_time, item.createTime)
    viewHolder.setText(R.id.tv_message_content, item.content)
    // The dot shows when unread is 1 or more and hides at 0 or any negative count.
    viewHolder.setVisible(R.id.dl_message_dot, item.unread > 0)
  }
}
