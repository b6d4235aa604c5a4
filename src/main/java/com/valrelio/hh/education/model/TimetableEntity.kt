/*
 * Models a timetable as a nullable list of course slots, each placed by weekday and lesson number.
 */
package com.valrelio.hh.education.model

import java.util.ArrayList

data class TimetableEntity(
        val week: ArrayList<DayCourseEntity>?) {

    data class DayCourseEntity(
            // 课程ID
            val classId: Int,
            // 周几 1--7
            val dayId: Int,
            // 第几节课
            val classNum: Int,
            // 课程名字
            var className: String?)
}
