/*
 * Holds one course's details as parsed by Gson, mapping server keys such as subjectTitle,
 * subjectAmount and endTime onto clearer property names. Most fields are read-only; collect,
 * userCouponId, couponMoney, userRPId, rpMoney and rpFullMoney are var, so they can be changed
 * after parsing.
 */
package com.valrelio.hh.education.model

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/**
 * Some flags are Int (isGroupBy, isReserve) and others Boolean (isBuy). Because collect and
 * isComment are nullable, a JSON null or a missing key leaves them null.
 */
data class CourseDetailEntity(
    val subjectId: Int,
    val agencyId: Int,
    val agencyName: String?,
    val distance: Double,
    @SerializedName("file")
    val carouselImages: ArrayList<String>?,
    @SerializedName("subjectTitle")
    val name: String?,
    @SerializedName("subjectText")
    val introduce: String?,
    @SerializedName("lectorName")
    val lecturerName: String?,
    @SerializedName("lectorText")
    val lecturerIntroduce: String?,
    val suitableFor: String?,
    val takePart: Int,
    val commentNumber: Int,
    @SerializedName("subjectAmount")
    val price: Double,
    @SerializedName("maxAmount")
    val maxPrice: Double,

    val groupById: Int,
    @SerializedName("groupByAmount")
    val groupPrice: Double,
    val isGroupBy: Int,
    val limitNum: Int,
    val groupLast: Int,

    @SerializedName("endTime")
    val timeRemaining: Long,
    val isReserve: Int,
    @SerializedName("reserveText")
    val makeRule: String?,
    @SerializedName("groupByText")
    val groupBuyRule: String?,
    var collect: Boolean?,
    val isBuy: Boolean,
    val isComment: Boolean?,
    @SerializedName("spec")
    val specList: ArrayList<CourseSpecEntity>?,

    var userCouponId: Int,
    var couponMoney: Double,

    var userRPId: Int,
    var rpMoney: Double,
    var rpFullMoney: Double
)
