/*
 * Holds one purchased-subject record read by Gson from JSON: the keys indexImg, subjectTitle,
 * subjectText and amount fill headImage, name, introduce and price, and the other properties use
 * their own names as keys.
 */
package com.valrelio.hh.education.model

import com.google.gson.annotations.SerializedName

data class BuyingListEntity(val subjectId: Int,
                            @SerializedName("indexImg")
                            val headImage: String?,
                            @SerializedName("subjectTitle")
                            val name: String?,
                            @SerializedName("subjectText")
                            val introduce: String?,
                            @SerializedName("amount")
                            val price: Double,
                            val orderType:Int,
                            val groupStatus:Int)
