/*
 * Holds one adviser list entry as Gson reads it, with coordinates and distance; adviserTitle and
 * adviserText arrive as label and summary.
 */
package com.valrelio.hh.education.model

import com.google.gson.annotations.SerializedName

data class AdviserListEntity(
    val createTime: String?,
    val adviserId: Int,
    val avatar: String?,
    val username: String?,
    val adviserUnit: String?,
    @SerializedName("adviserTitle")
    val label: String?,
    val adviserAddress: String?,
    @SerializedName("adviserText")
    val summary: String?,
    val latitude: Double,
    val longitude: Double,
    val distance: Double,
    val adviserType: Int,
)
