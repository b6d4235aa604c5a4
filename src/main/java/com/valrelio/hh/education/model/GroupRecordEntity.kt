/*
 * Holds one group member's profile as parsed from JSON.
 */
package com.valrelio.hh.education.model

import com.google.gson.annotations.SerializedName

/**
 * The JSON keys avatar, username, mobile and huanxinId map to differently named properties.
 */
data class GroupRecordEntity(
    @SerializedName("avatar")
    var headImage: String?,
    @SerializedName("username")
    var userName: String?,
    @SerializedName("mobile")
    var phone: String?,
    var sex: Int?,
    val userId: String?,
    @SerializedName("huanxinId")
    val easeId: String?
)
