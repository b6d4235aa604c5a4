package com.valrelio.hh.education.model

import com.google.gson.annotations.SerializedName

// 微信支付实体
data class WXPayEntity(
    @SerializedName("package") val packageX: String?,    // package 字段
    val appid: String?,           // 应用APPID
    val sign: String?,            // 签名
    val partnerid: String?,       // 商户号
    val prepayid: String?,        // 预支付交易会话ID
    val noncestr: String?,        // 随机字符串
    val timestamp: String?        // 时间戳
)
