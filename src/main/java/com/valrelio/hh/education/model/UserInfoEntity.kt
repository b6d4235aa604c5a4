/*
 * Holds a user profile parsed by Gson and kept through the DataSupport base class, with several
 * JSON keys renamed through SerializedName.
 */
package com.valrelio.hh.education.model

import com.google.gson.annotations.SerializedName
import com.renvafen.litedao.annotation.Column
import com.renvafen.litedao.crud.DataSupport

/**
 * The profile fields bgImage through sex are var, so they can be edited in place. isFriend carries
 * Column(ignore = true), which keeps it out of the stored columns. userType codes run from 0 to 4.
 */
data class UserInfoEntity(
        // 背景图
        var bgImage: String?,
        // 生日
        @SerializedName(value = "birthDate")
        var birthday: String?,
        // 头像
        @SerializedName(value = "avatar")
        var headImage: String?,
        // 昵称
        @SerializedName(value = "username")
        var userName: String?,
        // 手机号
        @SerializedName(value = "mobile")
        var phone: String?,
        // 性别
        var sex: Int?,
        // 积分
        val integral: Double,
        // 优惠券数量
        @SerializedName(value = "offer")
        val couponCount: Int,
        // 红包数量
        @SerializedName(value = "offset")
        val rpCount: Int,
        // token
        val token: String?,
        // userId
        val userId: String?,
        // 身份
        // 0智囊和教授，1企构院长，2学员、客户，3企构，4游客
        val userType: Int,
        // 是否朋友，不存入数据库
        @Column(ignore = true)
        val isFriend: Boolean?,
        // 环信ID
        @SerializedName(value = "huanxinId")
        val easeId: String?) : DataSupport()
