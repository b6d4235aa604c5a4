/*
 * Holds an institute's detail data parsed from JSON.
 */
package com.valrelio.hh.education.model

import com.google.gson.annotations.SerializedName

/**
 * The JSON list under the key file fills carouselImages.
 */
data class InstituteDetailEntity(
    val agencyTitle: String?,
    val agencyIntroduction: String?,
    @SerializedName("file")
    val carouselImages: ArrayList<String>?,
    val phone: String?,
    val address: String?,
    val like: Boolean /*  是否收藏 true 为收藏，false反之  */

)
