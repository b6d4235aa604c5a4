/*
 * Shows a list of options, each row showing its title text and a check mark image.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import com.valrelio.hh.education.R
import com.valrelio.hh.education.model.AllowViewEntity
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.base.ViewHolder

class AllowViewAdapter(context: Context, data: ArrayList<AllowViewEntity>, layoutIds: Int) : CommonAdapter<AllowViewEntity>(context, data, layoutIds) {

    override fun convert(viewHolder: ViewHolder, item: AllowViewEntity, position: Int) {
        viewHolder.setText(R.id.tv_allow_view, item.title)
        // The check mark is visible only while the item's isSelected is true; convert only reads
        // the flag and never changes it.
        viewHolder.setVisible(R.id.iv_check, item.isSelected)
    }
}
