/*
 * Binds each row's cover image, with a placeholder, plus its name, introduction and price.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import com.valrelio.hh.education.R
import com.valrelio.hh.education.model.MakeListEntity
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.base.ViewHolder
import java.util.ArrayList

class MakeListAdapter(context: Context,
                      data: ArrayList<MakeListEntity>,
                      layoutRes: Int) : CommonAdapter<MakeListEntity>(context, data, layoutRes) {

  override fun convert(viewHolder: ViewHolder, item: MakeListEntity, i: Int) {
    viewHolder.setImageUrl(R.id.iv_course_avatar, item.headImage, R.drawable.list_item_place_photo)
    viewHolder.setText(R.id.tv_course_name, item.name)
    viewHolder.setText(R.id.tv_course_summary, item.introduce)
    // The price is shown exactly as its string form with a "¥" prefix added, so no rounding or
    // decimal formatting is applied here.
    viewHolder.setText(R.id.tv_course_price, "¥${item.price}")
  }
}
