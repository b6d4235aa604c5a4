package com.valrelio.hh.education.adapter

import android.content.Context
import com.valrelio.hh.education.R
import com.valrelio.hh.education.model.AdviserMenuEntity
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.base.ViewHolder

/**
 * @describe：顾问菜单适配器
 */
class AdviserMenuAdapter(context: Context, data: ArrayList<AdviserMenuEntity>, layoutId: Int) : CommonAdapter<AdviserMenuEntity>(context, data, layoutId) {

    /**
     * Binds one menu cell: item.image (a drawable) goes to the menu image, and item.title goes to
     * the title text.
     */
    override fun convert(viewHolder: ViewHolder, item: AdviserMenuEntity, position: Int) {
        viewHolder.setImageResource(R.id.iv_menu_image, item.image)
        viewHolder.setText(R.id.tv_menu_title, item.title)
    }
}
