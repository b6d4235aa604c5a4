/*
 * Binds each map search suggestion Tip to a list row, showing its name above its detailed address;
 * the adapter keeps no state beyond the base list.
 */
package com.valrelio.hh.education.adapter

import android.content.Context

import com.amap.api.services.help.Tip
import com.valrelio.hh.education.R
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.base.ViewHolder

class AddressTipAdapter(context: Context, data: ArrayList<Tip>, layoutId: Int) : CommonAdapter<Tip>(context, data, layoutId) {

    override fun convert(viewHolder: ViewHolder, item: Tip, position: Int) {
        viewHolder.run {
            setText(R.id.tv_address_name, item.name)
            setText(R.id.tv_address_detail, item.address)
        }
    }
}
