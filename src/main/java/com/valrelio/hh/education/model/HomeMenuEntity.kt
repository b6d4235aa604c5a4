/*
 * Holds one home menu entry parsed from JSON.
 */
package com.valrelio.hh.education.model

import com.google.gson.annotations.SerializedName

/**
 * The JSON keys courseId and displayName fill classId and title.
 */
data class HomeMenuEntity(
    /**
     * 课程id
     */
    @SerializedName("courseId")
    val classId: Int,
    @SerializedName("displayName")
    val title: String?,
    val imgUrl: String
)
