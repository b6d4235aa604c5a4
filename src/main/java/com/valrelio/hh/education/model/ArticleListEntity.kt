/*
 * Holds one news article entry as Gson reads it; the newsBewrite key maps to newsSummary, and
 * newsQuantity can change after parsing.
 */
package com.valrelio.hh.education.model

import com.google.gson.annotations.SerializedName

data class ArticleListEntity(
    val createTime: String?,
    val agencyId: Int,
    val agencyName: String?,
    val newsId: Int,
    val newsImg: String?,
    val newsTitle: String?,
    @SerializedName("newsBewrite")
    val newsSummary: String?,
    var newsQuantity: Int,
    val newsText: String?
)
