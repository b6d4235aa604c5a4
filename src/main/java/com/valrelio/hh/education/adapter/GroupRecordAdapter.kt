/*
 * Shows participant avatars for a group record, with a default avatar drawable passed in, and
 * writes the user name only when displayMode is 1.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import com.valrelio.hh.education.R
import com.valrelio.hh.education.model.GroupRecordEntity
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.base.ViewHolder

/**
 * 拼团记录头像适配器
 */
class GroupRecordAdapter(context: Context, data: ArrayList<GroupRecordEntity>, layoutId: Int)
    : CommonAdapter<GroupRecordEntity>(context, data, layoutId) {

    /** 为 1 时额外显示用户名 */
    var displayMode = 0

    override fun convert(viewHolder: ViewHolder, item: GroupRecordEntity, position: Int) {
        viewHolder.setImageUrl(R.id.iv_user_avatar, item.headImage, R.drawable.ic_user_avatar_default)
        // displayMode is read on each bind, so a change reaches only rows bound after it; in any
        // other mode the name view is not written at all.
        if (displayMode == 1) {
            viewHolder.setText(R.id.tv_user_name, item.userName)
        }
    }
}
