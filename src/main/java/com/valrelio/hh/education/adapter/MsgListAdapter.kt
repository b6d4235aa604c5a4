/*
 * Binds each message row to its content text and creation time, both shown as received.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import com.valrelio.hh.education.R
import com.valrelio.hh.education.model.MsgListEntity
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.base.ViewHolder
import java.util.ArrayList

class MsgListAdapter(context: Context,
                     data: ArrayList<MsgListEntity>,
                     layoutRes: Int) : CommonAdapter<MsgListEntity>(context, data, layoutRes) {

  override fun convert(viewHolder: ViewHolder, item: MsgListEntity, i: Int) {
    viewHolder.setText(R.id.tv_message_content, item.content)
    // createTime is placed as given, with no date parsing or formatting.
    viewHolder.setText(R.id.tv_message_time, item.createTime)
  }
}
