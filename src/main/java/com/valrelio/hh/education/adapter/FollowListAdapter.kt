/*
 * Binds each followed institute to a swipe row with avatar, name, summary, phone and address under
 * text labels. A tap on the main area and a tap on the delete button pass the row's item to the
 * listener set through setListener.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import android.view.View

import com.valrelio.hh.education.R
import com.valrelio.hh.education.model.FollowListEntity
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.base.ViewHolder

class FollowListAdapter(context: Context, data: ArrayList<FollowListEntity>, layoutId: Int) : CommonAdapter<FollowListEntity>(context, data, layoutId) {

    /**
     * While null, both taps do nothing because of the safe calls.
     */
    private var listener: FollowActionListener? = null

    interface FollowActionListener {
        fun onItemClick(item: FollowListEntity)
        fun onDeleteClick(item: FollowListEntity)
    }

    fun setListener(listener: FollowActionListener) {
        this.listener = listener
    }

    override fun convert(viewHolder: ViewHolder, item: FollowListEntity, position: Int) {
        viewHolder.setImageUrl(R.id.iv_institute_avatar, item.agencyAvatar, R.drawable.list_item_place_photo)
        viewHolder.setText(R.id.tv_institute_name, item.agencyName)
        viewHolder.setText(R.id.tv_institute_summary, item.agencySummary)
        viewHolder.setText(R.id.tv_institute_phone, "电话："+item.phone)
        viewHolder.setText(R.id.tv_institute_address, "地址："+item.address)

        // Handlers are set again on every bind, so a reused row always reports the item bound to
        // it last.
        viewHolder.setOnClickListener(R.id.ll_swipe_main, object: View.OnClickListener {
            override fun onClick(view: View?) {
                listener?.onItemClick(item)
            }
        })
        // The delete button's handler passes the same item as the main area's, leaving it to the
        // listener to remove it.
        viewHolder.setOnClickListener(R.id.tv_swipe_delete, object : View.OnClickListener {
            override fun onClick(view: View?) {
                listener?.onDeleteClick(item)
            }
        })
    }
}
