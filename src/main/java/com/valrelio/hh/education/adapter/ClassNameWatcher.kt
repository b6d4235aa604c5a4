/*
 * Keeps one timetable slot's class name in step with an EditText. Each text change writes the new
 * text into the bound entity. After the edit, a CourseUpdateEvent carrying the text, day id and
 * class number is posted on RxBus.
 */
package com.valrelio.hh.education.adapter

import android.text.Editable
import android.text.TextWatcher
import com.valrelio.hh.education.base.RxBus
import com.valrelio.hh.education.model.TimetableEntity
import com.valrelio.hh.education.model.event.CourseUpdateEvent

class ClassNameWatcher(private val item: TimetableEntity.DayCourseEntity) : TextWatcher {

    override fun afterTextChanged(et: Editable) {
        RxBus.getInstance().post(CourseUpdateEvent(et.toString(), item.dayId, item.classNum))
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        item.className = s.toString()
    }

}
