/*
 * Binds one timetable row per TimetableEntity. Each row holds a horizontal RecyclerView of that
 * row's week entries and a class-number label taken from the first entry.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.valrelio.hh.education.R
import com.valrelio.hh.education.model.TimetableEntity
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.base.ViewHolder

/**
 * @describe：课程表主适配器
 */
class TimetableAdapter(context: Context, data: ArrayList<TimetableEntity>, layoutId: Int) : CommonAdapter<TimetableEntity>(context, data, layoutId) {

    override fun convert(viewHolder: ViewHolder, item: TimetableEntity, position: Int) {
        val week = item.week
        val rvCourse = viewHolder.getView<RecyclerView>(R.id.rv_week_course)
        // A new adapter and layout manager are created on every bind, so a recycled row never
        // keeps the previous row's courses. A null or empty week hides the inner list.
        if (week != null && week.size > 0) {
            rvCourse.visibility = View.VISIBLE
            val weekCourseAdapter = TimetableCourseAdapter(mContext, week, R.layout.recycler_item_day_course)
            val layoutManager = LinearLayoutManager(mContext)
            layoutManager.orientation = LinearLayoutManager.HORIZONTAL
            rvCourse.layoutManager = layoutManager
            rvCourse.adapter = weekCourseAdapter
        } else {
            rvCourse.visibility = View.GONE
        }

        // The label is the first entry's classNum as text, or empty when week is null or empty.
        viewHolder.setText(R.id.tv_class_number, if (week != null && week.size > 0) "" + week[0].classNum else "")
    }
}
