/*
 * Binds favorited-course rows with an image, name, summary and price. Taps on the row body and on
 * the swipe delete button are forwarded to one optional CollectActionListener.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import android.view.View
import com.valrelio.hh.education.R
import com.valrelio.hh.education.model.CollectListEntity
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.base.ViewHolder

/**
 * @describe：收藏列表适配器
 */
class CollectListAdapter(context: Context, data: ArrayList<CollectListEntity>, layoutId: Int) : CommonAdapter<CollectListEntity>(context, data, layoutId) {

    /**
     * Read inside the click handlers at tap time, so a listener set after binding still receives
     * taps; until one is set, taps do nothing.
     */
    private var listener: CollectActionListener? = null

    interface CollectActionListener {
        fun onItemClick(entity: CollectListEntity)
        fun onDeleteClick(entity: CollectListEntity)
    }

    fun setListener(listener: CollectActionListener) {
        this.listener = listener
    }

    override fun convert(viewHolder: ViewHolder, item: CollectListEntity, position: Int) {
        viewHolder.setImageUrl(R.id.iv_course_avatar, item.headImage, R.drawable.list_item_place_photo)
        viewHolder.setText(R.id.tv_course_name, item.name)
        viewHolder.setText(R.id.tv_course_summary, item.introduce)
        // The price is shown with a "¥" prefix, so 25 becomes "¥25".
        viewHolder.setText(R.id.tv_course_price, "¥" + item.price)
        viewHolder.setOnClickListener(R.id.ll_swipe_main, View.OnClickListener { listener?.onItemClick(item) })
        viewHolder.setOnClickListener(R.id.tv_swipe_delete, View.OnClickListener { listener?.onDeleteClick(item) })
    }
}
