/*
 * Carries one course comment and its reply as read by Gson, which fills rating from commentLevel
 * and replyType from replyFrom.
 */
package com.valrelio.hh.education.model

import com.google.gson.annotations.SerializedName

data class CourseReplyEntity(
        val commentTime: String?,
        val avatar: String?,
        val username: String?,
        @SerializedName(value = "commentLevel") val rating: Int,
        val commentText: String?,
        @SerializedName(value = "replyFrom") val replyType: Int,
        val replyText: String?
)
