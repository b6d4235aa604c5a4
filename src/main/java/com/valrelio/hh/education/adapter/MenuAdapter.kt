/*
 * Binds one home category cell with its image, given a placeholder drawable, and its title.
 * HomeHeaderAdapter lays these cells out four per row and handles their taps.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import com.valrelio.hh.education.R
import com.valrelio.hh.education.model.HomeMenuEntity
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.base.ViewHolder

/**
 * 首页分类菜单适配器
 */
class MenuAdapter(context: Context, data: ArrayList<HomeMenuEntity>, layoutId: Int)
    : CommonAdapter<HomeMenuEntity>(context, data, layoutId) {

    override fun convert(viewHolder: ViewHolder, item: HomeMenuEntity, position: Int) {
        viewHolder.setImageUrl(R.id.iv_menu_image, item.imgUrl, R.drawable.list_item_place_photo)
        viewHolder.setText(R.id.tv_menu_title, item.title)
    }
}
