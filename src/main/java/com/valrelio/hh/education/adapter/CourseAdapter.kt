/*
 * Binds one course row: the avatar with a placeholder drawable, the name, and three numbers
 * wrapped in display text.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import com.valrelio.hh.education.R
import com.valrelio.hh.education.model.CourseListEntity
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.base.ViewHolder

/**
 * 课程列表适配器
 */
class CourseAdapter(context: Context, data: ArrayList<CourseListEntity>, layoutId: Int)
    : CommonAdapter<CourseListEntity>(context, data, layoutId) {

    override fun convert(viewHolder: ViewHolder, item: CourseListEntity, position: Int) {
        viewHolder.setImageUrl(R.id.iv_course_avatar, item.headImage, R.drawable.list_item_place_photo)
        viewHolder.setText(R.id.tv_course_name,      item.name)
        // Values are inserted as they are, so takePart 12 reads "12人学过", and a price of 99 reads
        // "¥99" with no further formatting.
        viewHolder.setText(R.id.tv_studied_count,    "${item.takePart}人学过")
        viewHolder.setText(R.id.tv_course_comment,   "${item.commentNumber}人已评价")
        viewHolder.setText(R.id.tv_course_price,     "¥${item.price}")
    }
}
