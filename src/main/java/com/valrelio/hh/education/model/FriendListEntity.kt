/*
 * Maps the JSON keys avatar, username, mobile and huanxinId onto renamed properties; only index is
 * var, so it can be set after parsing.
 */
package com.valrelio.hh.education.model

import com.google.gson.annotations.SerializedName

/**
 * sex and type are nullable Ints, so an absent key leaves null rather than zero.
 */
data class FriendListEntity(
        @SerializedName("avatar")
        val headImage: String?,
        var index: String?,
        @SerializedName("username")
        val userName: String?,
        @SerializedName("mobile")
        val phone: String?,
        val sex: Int?,
        val userId: String?,
        @SerializedName("huanxinId")
        val easeId: String?,
        val type: Int?)
