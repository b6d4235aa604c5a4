/*
 * Holds one subject listing as Gson maps it from JSON; each SerializedName gives the JSON key for
 * a renamed property, so indexImg fills headImage.
 */
package com.valrelio.hh.education.model

import com.google.gson.annotations.SerializedName

data class MakeListEntity(val subjectId: Int,
                          @SerializedName("indexImg")
                          val headImage: String?,
                          @SerializedName("subjectTitle")
                          val name: String?,
                          @SerializedName("subjectText")
                          val introduce: String?,
                          @SerializedName("amount")
                          val price: Double
)
