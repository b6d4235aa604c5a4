/*
 * Binds each timetable slot to an editable class-name field. Each bind detaches the previous
 * ClassNameWatcher, which is kept in the EditText's tag. It then loads the slot's name and
 * attaches a new watcher for this slot, storing it in the tag for the next bind.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import android.text.TextWatcher
import android.widget.EditText
import com.valrelio.hh.education.R
import com.valrelio.hh.education.model.TimetableEntity
import com.renvafen.adapter.recyclerview.base.ViewHolder
import com.renvafen.adapter.recyclerview.CommonAdapter
import java.util.ArrayList

class TimetableCourseAdapter(context: Context, data: ArrayList<TimetableEntity.DayCourseEntity>, layoutId: Int)
    : CommonAdapter<TimetableEntity.DayCourseEntity>(context, data, layoutId) {
    override fun convert(viewHolder: ViewHolder, item: TimetableEntity.DayCourseEntity, position: Int) {
        val etDayCourse = viewHolder.getView(R.id.et_day_course) as EditText
        // drop the watcher left over from the recycled row before rebinding
        if (etDayCourse.tag is TextWatcher) {
            etDayCourse.removeTextChangedListener(etDayCourse.tag as TextWatcher)
        }
        // Because the text is set while no watcher is attached, this programmatic change neither
        // writes to an entity nor posts an update event.
        etDayCourse.setText(item.className)
        // Places the cursor after the last character, for example at index 5 for a five-character
        // name.
        etDayCourse.setSelection(etDayCourse.length())
        val classNameWatcher = ClassNameWatcher(item)
        etDayCourse.addTextChangedListener(classNameWatcher)
        etDayCourse.tag = classNameWatcher
    }
}
