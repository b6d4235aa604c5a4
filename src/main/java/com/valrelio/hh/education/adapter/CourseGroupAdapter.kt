/*
 * Binds each CourseListEntity to a recycler row showing the head image with a placeholder, the
 * name and the introduction. The action label is chosen by isGroupBy.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import com.valrelio.hh.education.R
import com.valrelio.hh.education.model.CourseListEntity
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.base.ViewHolder
import java.util.ArrayList

class CourseGroupAdapter(context: Context, data: ArrayList<CourseListEntity>, layoutId: Int) :
        CommonAdapter<CourseListEntity>(context, data, layoutId) {
    override fun convert(viewHolder: ViewHolder, item: CourseListEntity, position: Int) {
        viewHolder.setImageUrl(R.id.iv_course_avatar, item.headImage, R.drawable.list_item_place_photo)
        viewHolder.setText(R.id.tv_course_name, item.name)
        viewHolder.setText(R.id.tv_course_summary, item.introduce)
        // isGroupBy 1 shows 立即参团; any other value, including 0, shows 立即预约.
        viewHolder.setText(R.id.tv_course_make, if (item.isGroupBy == 1) "立即参团" else "立即预约")
    }
}
