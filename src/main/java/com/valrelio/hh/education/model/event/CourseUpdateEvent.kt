package com.valrelio.hh.education.model.event

// Event类定义
data class CourseUpdateEvent(
    val name: String,
    val day: Int,
    val num: Int
)
