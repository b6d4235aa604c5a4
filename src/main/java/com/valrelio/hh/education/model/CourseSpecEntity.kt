/*
 * Describes one spec of a course; subjectId links it to a course, and Gson reads price from
 * subjectAmount.
 */
package com.valrelio.hh.education.model

import com.google.gson.annotations.SerializedName

data class CourseSpecEntity(
        val specId: Int,
        val subjectId: Int,
        val specName: String?,
        @SerializedName(value = "subjectAmount") val price: Double,
        val isOrdinary: Int
)
