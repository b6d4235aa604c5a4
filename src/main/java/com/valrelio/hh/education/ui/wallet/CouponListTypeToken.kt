/*
 * Gson type token that keeps the generic type HttpResult<MultiPageEntity<CouponListEntity>>
 * available at runtime, despite erasure, for paged coupon responses.
 */
package com.valrelio.hh.education.ui.wallet

import com.valrelio.hh.education.model.CouponListEntity
import com.valrelio.hh.education.model.HttpResult
import com.valrelio.hh.education.model.MultiPageEntity
import com.google.gson.reflect.TypeToken

internal class CouponListTypeToken : TypeToken<HttpResult<MultiPageEntity<CouponListEntity>>>()
