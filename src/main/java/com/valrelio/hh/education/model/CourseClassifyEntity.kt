/*
 * Holds a course category parsed by Gson from JSON keys value, label and children, nesting
 * subcategories recursively.
 */
package com.valrelio.hh.education.model

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class CourseClassifyEntity(
    @SerializedName("value")
    val classifyId: Int,
    @SerializedName("label")
    val title: String?,
    val image: String?,
    @SerializedName("children")
    val classifyList: ArrayList<CourseClassifyEntity>?,
    var isSelected: Boolean
)
