/*
 * Holds one home banner's image URL and its link data.
 */
package com.valrelio.hh.education.model

data class HomeBannerEntity(
    val hrefId: Int?,
    val hrefLink: String?,
    val hrefType: Int?,
    val imgUrl: String?,
    val isLink: Int
)
