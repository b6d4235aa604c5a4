/*
 * Holds one course list entry as read by Gson, where SerializedName maps JSON keys such as
 * indexImg, subjectName, subjectText and subjectAmount onto headImage, name, introduce and price.
 */
package com.valrelio.hh.education.model

import com.google.gson.annotations.SerializedName

data class CourseListEntity(
        val subjectId: Int,
        @SerializedName(value = "indexImg") val headImage: String?,
        @SerializedName(value = "subjectName") val name: String?,
        @SerializedName(value = "subjectText") val introduce: String?,
        val takePart: Int,
        val commentNumber: Int,
        val isGroupBy: Int,
        val isReserve: Int,
        @SerializedName(value = "subjectAmount") val price: Double
)
