/*
 * Builds flow-layout views for course specs. Each view is inflated fresh from layoutId, scaled by
 * SizeUtils and shows the spec name, and each item's key is its spec id as text.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import android.view.View
import android.widget.TextView
import com.valrelio.hh.education.R
import com.valrelio.hh.education.model.CourseSpecEntity
import com.valrelio.hh.education.widget.AutoFlowAdapter
import com.renvafen.utils.SizeUtils
import java.util.ArrayList

class CourseSpecAdapter(context: Context, data: ArrayList<CourseSpecEntity>, layoutId: Int)
    : AutoFlowAdapter<CourseSpecEntity>(context, data, layoutId) {

    override fun getSpecKey(position: Int) = "${getItem(position).specId}"

    override fun getView(position: Int): View {
        // No view is reused here: every call inflates a new one with no parent.
        val view = inflater.inflate(layoutId, null)
        SizeUtils.scaleView(view)
        val entity = getItem(position)
        val tvCourseSpec = view.findViewById<TextView>(R.id.tv_course_spec)
        tvCourseSpec.text = entity?.specName
        return view
    }
}
