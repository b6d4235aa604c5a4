/*
 * Shows each URL string in one image view, with a placeholder drawable in its place until the
 * image loads.
 */
package com.valrelio.hh.education.adapter

import android.content.Context

import com.valrelio.hh.education.R
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.base.ViewHolder

class DynamicImageAdapter(context: Context, data: List<String>, layoutId: Int) : CommonAdapter<String>(context, data, layoutId) {

    override fun convert(viewHolder: ViewHolder, item: String, position: Int) {
        viewHolder.setImageUrl(R.id.iv_dynamic_image, item, R.drawable.list_item_place_photo)
    }
}
