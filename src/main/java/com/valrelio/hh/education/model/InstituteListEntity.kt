/*
 * Holds one institute list entry with its location, distance and courses.
 */
package com.valrelio.hh.education.model

import com.google.gson.annotations.SerializedName

/**
 * The JSON array under the key list fills courseList with CourseListEntity items.
 */
data class InstituteListEntity(
    val agencyId: Int,
    val agencyAvatar: String?,
    val agencyName: String?,
    val agencySummary: String?,
    val address: String?,
    val latitude: Double,
    val longitude: Double,
    val distance: Double,
    @SerializedName("list")
    val courseList: ArrayList<CourseListEntity>?
)
