/*
 * Binds each CourseListEntity to one recycler row. The head image loads through the view holder
 * with a placeholder drawable, the name is shown as is, the takePart count gets the 人学过 suffix,
 * and the price gets a ¥ prefix.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import com.valrelio.hh.education.R
import com.valrelio.hh.education.model.CourseListEntity
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.base.ViewHolder
import java.util.ArrayList

class ClassifyCourseListAdapter(context: Context, data: ArrayList<CourseListEntity>, layoutId: Int) :
        CommonAdapter<CourseListEntity>(context, data,layoutId) {

    override fun convert(viewHolder: ViewHolder, item: CourseListEntity, position: Int) {
        viewHolder.setImageUrl(R.id.iv_course_avatar, item.headImage, R.drawable.list_item_place_photo)
        viewHolder.setText(R.id.tv_course_name, item.name)
        viewHolder.setText(R.id.tv_studied_count, "${item.takePart}人学过")
        viewHolder.setText(R.id.tv_course_price, "¥" + item.price)
    }
}
