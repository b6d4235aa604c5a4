/*
 * Holds one saved-subject record from JSON, with the same key renames as BuyingListEntity
 * (indexImg, subjectTitle, subjectText, amount) but without its order fields.
 */
package com.valrelio.hh.education.model

import com.google.gson.annotations.SerializedName

data class CollectListEntity(val subjectId: Int,
                            @SerializedName("indexImg")
                            val headImage: String?,
                            @SerializedName("subjectTitle")
                            val name: String?,
                            @SerializedName("subjectText")
                            val introduce: String?,
                            @SerializedName("amount")
                            val price: Double)
