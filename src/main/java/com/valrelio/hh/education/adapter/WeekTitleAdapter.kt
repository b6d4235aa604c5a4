/*
 * Shows each string of the list as one week title cell, binding the text directly with no
 * formatting or click handling.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import com.valrelio.hh.education.R
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.base.ViewHolder

class WeekTitleAdapter(context: Context, data: ArrayList<String>, layoutId: Int) : CommonAdapter<String>(context, data, layoutId) {

    override fun convert(viewHolder: ViewHolder, item: String, position: Int) {
        viewHolder.setText(R.id.tv_timetable_week, item)
    }
}
