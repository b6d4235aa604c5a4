/*
 * Fills one row per adviser with avatar, name, label, city, school and profile, then a distance
 * string whose unit depends on its size; the class is open so other adapters can extend this
 * binding.
 */
package com.valrelio.hh.education.adapter

import android.content.Context

import com.valrelio.hh.education.R
import com.valrelio.hh.education.model.AdviserListEntity
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.base.ViewHolder

import java.text.DecimalFormat

open class AdviserListAdapter(context: Context, data: ArrayList<AdviserListEntity>, layoutId: Int) : CommonAdapter<AdviserListEntity>(context, data, layoutId) {

    override fun convert(viewHolder: ViewHolder, item: AdviserListEntity, position: Int) {
        viewHolder.run {
            item.run {
                setImageUrl(R.id.iv_adviser_avatar, avatar, R.drawable.ic_user_avatar_default)
                setText(R.id.tv_adviser_name, username)
                setText(R.id.tv_adviser_label, label)
                setText(R.id.tv_city_name, adviserAddress)
                setText(R.id.tv_school_name, adviserUnit)
                setText(R.id.tv_school_profile, summary)
                val distance = this.distance
                val format = DecimalFormat(".00")
                // Below 1000 the distance is truncated to whole metres, e.g. 999.9 gives 999米;
                // otherwise it is divided by 1000 and shown with two decimals, e.g. 2500 gives
                // 2.50公里.
                setText(R.id.tv_adviser_distance, if (distance < 1000) "${distance.toInt()}米" else "${format.format(distance / 1000)}公里")
            }
        }
    }
}
