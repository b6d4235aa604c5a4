/*
 * Describes a red packet or coupon parsed with Gson, where several JSON keys differ from the
 * Kotlin property names through SerializedName.
 */
package com.valrelio.hh.education.model

import com.google.gson.annotations.SerializedName

/**
 * Only isSelected is var, so selection state can change on a parsed instance.
 */
data class RedPacketEntity(
        // 红包或优惠券ID
        @SerializedName(value = "offItemId")
        val rpId: Int,
        // 红包或优惠券名称
        val name: String?,
        // 说明
        val remark: String?,
        // 红包或优惠券金额
        @SerializedName(value = "amount")
        val money: Double,
        // 满
        @SerializedName(value = "limitAmount")
        val fullMoney: Double,
        // 开始时间
        val startTime: String?,
        // 结束时间
        val endTime: String?,
        // 是否使用，0否(默认)，1是
        val isUse: Int,
        // 是否选中
        var isSelected: Boolean)
