/*
 * Holds one adviser's full record as Gson reads it; @SerializedName maps the keys huanxinId,
 * adviserTitle, adviserText and adviserDetailed onto easeId, label, summary and detailHtml.
 */
package com.valrelio.hh.education.model

import com.google.gson.annotations.SerializedName

data class AdviserDetailEntity(
    val createTime: String?,
    val adviserId: Int,
    val userId: String?,
    @SerializedName("huanxinId")
    val easeId: String?,
    val avatar: String?,
    val username: String?,
    val adviserUnit: String?,
    @SerializedName("adviserTitle")
    val label: String?,
    val adviserAddress: String?,
    @SerializedName("adviserText")
    val summary: String?,
    @SerializedName("adviserDetailed")
    val detailHtml: String?,
    val adviserType: Int,
    val adviserAmount: Double
)
