/*
 * Gson maps the JSON keys agency and adviser onto two nullable lists of institutes and advisers.
 */
package com.valrelio.hh.education.model

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class SearchResultEntity(
        // 企构列表
        @SerializedName(value = "agency")
        val agencyList: ArrayList<InstituteListEntity>?,
        // 智囊列表
        @SerializedName(value = "adviser")
        val adviserList: ArrayList<AdviserListEntity>?)
