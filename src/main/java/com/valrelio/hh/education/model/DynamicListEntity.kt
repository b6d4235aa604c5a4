package com.valrelio.hh.education.model

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/**
 * Gson reads JSON keys avatar, huanxinId, article, likeSize and answerSize into the renamed
 * properties. likeCount, like, commentCount and list are mutable, and list may be null.
 */
data class DynamicListEntity(val circleId: Int,
                      val createTime: String?,
                      @SerializedName("avatar")
                      val headImage: String?,
                      val userId: String?,
                      @SerializedName("huanxinId")
                      val easeId: String?,
                      val username: String?,
                      @SerializedName("article")
                      val content: String?,
                      val images: String?,
                      @SerializedName("likeSize")
                      var likeCount: Int,
                      var like: Boolean,
                      @SerializedName("answerSize")
                      var commentCount: Int,
                      var list: ArrayList<DynamicReplyEntity>?,
                      val type: Int)
