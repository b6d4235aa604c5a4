/*
 * Fills a grid of group-member avatars from a list of strings, where the entry "add_member" is a
 * marker that shows an add icon instead of a member.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import android.widget.ImageView
import com.valrelio.hh.education.R
import com.hyphenate.easeui.controller.EaseUIUser
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.base.ViewHolder

class GroupMemberAdapter(
    context: Context, data: ArrayList<String>, layoutId: Int
) : CommonAdapter<String>(context, data, layoutId) {

    override fun convert(viewHolder: ViewHolder, item: String, i: Int) {
        // Only the exact string "add_member" gets the static add icon.
        if (item == "add_member") {
            viewHolder.setImageResource(R.id.iv_user_avatar, R.drawable.ic_group_member_add)
        } else {
            val ivAvatar = viewHolder.getView(R.id.iv_user_avatar) as ImageView
            // Any other string goes to EaseUIUser together with the avatar ImageView. It gets a
            // circular style and the default avatar placeholder before showUserAvatarName is
            // called.
            EaseUIUser(mContext, item, ivAvatar, null)
                    .setAvatarStyle(EaseUIUser.AVATAR_STYLE_CIRCLE)
                    .setAvatarPlace(R.drawable.ic_user_avatar_default)
                    .showUserAvatarName()
        }
    }

}
