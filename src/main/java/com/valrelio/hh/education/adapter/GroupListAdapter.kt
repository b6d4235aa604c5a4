/*
 * Shows each EMGroup from the Hyphenate chat SDK as a row with its group name and description.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import com.valrelio.hh.education.R
import com.hyphenate.chat.EMGroup
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.base.ViewHolder

class GroupListAdapter(
    context: Context, data: ArrayList<EMGroup>, layoutId: Int
) : CommonAdapter<EMGroup>(context, data, layoutId) {

    /**
     * Sets only the two text views, and no click handling is attached here.
     */
    override fun convert(viewHolder: ViewHolder, item: EMGroup, i: Int) {
        viewHolder.setText(R.id.tv_group_name, item.groupName)
        viewHolder.setText(R.id.tv_group_summary, item.description)
    }
}
