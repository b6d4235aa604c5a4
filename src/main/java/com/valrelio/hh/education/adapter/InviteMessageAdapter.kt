/*
 * Renders friend-invite rows: the user's avatar, name and phone, plus one action button. The
 * button's label and enabled state both come from the invite status. Only a pending application
 * (BE_APPLY) can be acted on: tapping it shows a confirmation dialog, and confirming passes the
 * item to the InviteListener.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import android.view.View
import com.valrelio.hh.education.R
import com.valrelio.hh.education.model.InviteMessageEntity
import com.valrelio.hh.education.model.InviteMessageEntity.InviteMessageStatus
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.base.ViewHolder
import com.renvafen.widget.MessageDialog
import java.util.ArrayList

class InviteMessageAdapter(context: Context,
                           data: ArrayList<InviteMessageEntity>,
                           layoutRes: Int) : CommonAdapter<InviteMessageEntity>(context, data, layoutRes) {

  /**
   * May be left unset, in which case confirming an invite does nothing.
   */
  private var listener: InviteListener? = null

  fun setListener(listener: InviteListener) {
    this.listener = listener
  }

  override fun convert(viewHolder: ViewHolder, item: InviteMessageEntity, i: Int) {
    viewHolder.setImageUrl(R.id.iv_user_avatar, item.headImage, R.drawable.ic_user_avatar_default)
    viewHolder.setText(R.id.tv_user_name, item.userName)
    viewHolder.setText(R.id.tv_user_phone, item.phone)

    val status = item.status
    // Only status 2 leaves the invite open for acceptance
    var acceptable = false
    // Refused and agreed states, in either direction, all disable the button, so a row's button
    // can only be pressed while its invite is pending.
    when (status) {
      InviteMessageStatus.BE_REFUSED -> acceptable = false
      InviteMessageStatus.BE_AGREED -> acceptable = false
      InviteMessageStatus.BE_APPLY -> acceptable = true
      InviteMessageStatus.AGREED -> acceptable = false
      InviteMessageStatus.REFUSED -> acceptable = false
    }
    viewHolder.setEnabled(R.id.tv_invite_action, acceptable)
    // This label stays in place for any status not matched below.
    var text = "已添加"
    when (status) {
      InviteMessageStatus.BE_REFUSED -> text = "已拒绝"
      InviteMessageStatus.BE_AGREED -> text = "已添加"
      InviteMessageStatus.BE_APPLY -> text = "同意"
      InviteMessageStatus.AGREED -> text = "已添加"
      InviteMessageStatus.REFUSED -> text = "已拒绝"
    }
    viewHolder.setText(R.id.tv_invite_action, text)
    viewHolder.setOnClickListener(R.id.tv_invite_action, View.OnClickListener {
      // A click acts only when the status is BE_APPLY. Other statuses fall through with no effect,
      // matching the button being disabled for them.
      when (status) {
        InviteMessageStatus.BE_APPLY -> {
          MessageDialog(mContext).builder()
              .setTitle("提示")
              .setMessage("是否同意对方好友申请?")
              .setNegativeButton(getString(R.string.cancel), null)
              .setPositiveButton(getString(R.string.confirm), View.OnClickListener { listener?.onAccept(item) })
              .show()
        }
      }
    })
  }

  interface InviteListener {
    fun onAccept(entity: InviteMessageEntity)
  }
}
