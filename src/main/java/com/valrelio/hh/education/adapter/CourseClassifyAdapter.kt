/*
 * Binds each course classification to a row. The title's selection, the container's enabled state
 * and the marker's visibility all follow that item's own isSelected flag.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import com.valrelio.hh.education.R
import com.valrelio.hh.education.model.CourseClassifyEntity
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.base.ViewHolder
import java.util.ArrayList

class CourseClassifyAdapter(context: Context, data: ArrayList<CourseClassifyEntity>, layoutId: Int) :
        CommonAdapter<CourseClassifyEntity>(context, data, layoutId) {

    var selectedIndex = 0

    override fun convert(viewHolder: ViewHolder, item: CourseClassifyEntity, position: Int) {
        viewHolder.setText(R.id.tv_classify_title, item.title)
        //分类
        viewHolder.setSelected(R.id.tv_classify_title, item.isSelected)
        // The container is enabled only for the selected item, so every other row is disabled.
        viewHolder.setEnabled(R.id.fl_course_classify, item.isSelected)
        viewHolder.setVisible(R.id.dl_classify_select, item.isSelected)
    }
}
