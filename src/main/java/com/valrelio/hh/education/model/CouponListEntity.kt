/*
 * Holds one coupon decoded from JSON, where Gson fills couponId from itemId, money from amount and
 * fullMoney from limitAmount.
 */
package com.valrelio.hh.education.model

import com.google.gson.annotations.SerializedName

/**
 * isSelected is the only var, so a coupon can be marked as chosen without copying it, while every
 * other property keeps its decoded value.
 */
data class CouponListEntity(@SerializedName("itemId")
                            val couponId: Int,
                            val name: String?,
                            val remark: String?,
                            @SerializedName("amount")
                            val money: Double,
                            @SerializedName("limitAmount")
                            val fullMoney: Double,
                            val agencyName: String?,
                            val startTime: String?,
                            val endTime: String?,
                            val isUse: Int,
                            val type: Int,
                            var isSelected: Boolean)
