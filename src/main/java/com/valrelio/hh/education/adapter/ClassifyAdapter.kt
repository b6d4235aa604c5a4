/*
 * Lists classify entries with one entry marked as selected. The selection is kept both as the
 * adapter's index and as each entity's isSelected flag, which convert copies onto the label's
 * selected state.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import com.valrelio.hh.education.R
import com.valrelio.hh.education.model.DynamicClassifyEntity
import com.renvafen.adapter.recyclerview.base.ViewHolder
import com.renvafen.adapter.recyclerview.CommonAdapter
import java.util.ArrayList

class ClassifyAdapter(context: Context, data: ArrayList<DynamicClassifyEntity>, layoutId: Int)
    : CommonAdapter<DynamicClassifyEntity>(context, data, layoutId) {

    /**
     * Starts at 0, so the first call to setSelectedPosition clears item 0's flag before marking
     * the new item.
     */
    private var selectedPosition: Int = 0

    fun setSelectedPosition(position: Int) {
        getItem(selectedPosition).isSelected = false
        getItem(position).isSelected = true
        notifyDataSetChanged()
        selectedPosition = position
    }

    override fun convert(viewHolder: ViewHolder, item: DynamicClassifyEntity, position: Int) {
        viewHolder.setSelected(R.id.tv_dynamic_classify, item.isSelected)
        viewHolder.setText(R.id.tv_dynamic_classify, item.name)
    }
}
