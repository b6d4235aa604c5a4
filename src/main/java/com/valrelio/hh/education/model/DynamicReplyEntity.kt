/*
 * Holds one reply as Gson reads it: JSON keys fromHuanxinId and toHuanxinId land in fromEaseId and
 * toEaseId, and every other key matches its property name.
 */
package com.valrelio.hh.education.model

import com.google.gson.annotations.SerializedName

/**
 * Every property is val, so a parsed reply can't be changed in place; DynamicListEntity keeps
 * these in its nullable list.
 */
data class DynamicReplyEntity(val createTime: String?,
                              val ansId: Int,
                              val fromId: String?,
                              @SerializedName("fromHuanxinId")
                              val fromEaseId: String?,
                              val toId: String?,
                              @SerializedName("toHuanxinId")
                              val toEaseId: String?,
                              val fromName: String?,
                              val toName: String?,
                              val content: String?,
                              val answer: Boolean)
