/*
 * Binds each institute row to its avatar, with a placeholder image, plus its name, summary and
 * distance.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import com.valrelio.hh.education.R
import com.valrelio.hh.education.model.InstituteListEntity
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.base.ViewHolder
import java.text.DecimalFormat
import java.util.ArrayList

open class InstituteListAdapter(context: Context,
                                data: ArrayList<InstituteListEntity>,
                                layoutRes: Int) : CommonAdapter<InstituteListEntity>(context, data, layoutRes) {

  override fun convert(viewHolder: ViewHolder, item: InstituteListEntity, i: Int) {
    viewHolder.setImageUrl(R.id.iv_institute_avatar, item.agencyAvatar, R.drawable.list_item_place_photo)
    viewHolder.setText(R.id.tv_institute_name, item.agencyName)
    viewHolder.setText(R.id.tv_institute_summary, item.agencySummary)

    val distance = item.distance
    val format = DecimalFormat(".00")
    // Distances under 1000 are shown whole in metres, for example 850 becomes "850米". Larger ones
    // are divided by 1000 and shown with two decimals, for example 2000 becomes "2.00公里".
    viewHolder.setText(R.id.tv_institute_distance, if (distance < 1000) "${distance.toInt()}米" else "${format.format((distance / 1000).toDouble())}公里")
  }
}
