/*
 * RxJava consumer that sets isSelected on every coupon in a response whose couponId matches the
 * given id. accept casts the untyped item to HttpResult<List<CouponListEntity>>. A null data list,
 * or an id of 0, leaves every entry unchanged.
 */
package com.valrelio.hh.education.ui.wallet

import com.valrelio.hh.education.model.CouponListEntity
import com.valrelio.hh.education.model.HttpResult
import io.reactivex.functions.Consumer

internal class SelectedCouponMarker(private val couponId: Int) : Consumer<Any> {
    @Throws(Exception::class)
    override fun accept(httpResult: Any) {
        markSelectedCoupons(httpResult as HttpResult<List<CouponListEntity>>)
    }

    fun markSelectedCoupons(result: HttpResult<List<CouponListEntity>>) {
        val list = result.data
        if (list == null || couponId == 0) return

        for (entity in list) {
            if (couponId == entity.couponId) {
                entity.isSelected = true
            }
        }
    }
}
