/*
 * Holds one course video record; no field is renamed, so each JSON key must match a property name.
 */
package com.valrelio.hh.education.model

data class CourseVideoEntity(
        val createTime: String?,
        val videoId: Int,
        val videoImg: String?,
        val videoName: String?,
        val videoHref: String?,
        val videoHeat: Int,
        val videoStatus: Int
)
