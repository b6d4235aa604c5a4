/*
 * Gson type token that keeps the generic type HttpResult<List<CouponListEntity>> available at
 * runtime, despite erasure.
 */
package com.valrelio.hh.education.ui.wallet

import com.valrelio.hh.education.model.CouponListEntity
import com.valrelio.hh.education.model.HttpResult
import com.google.gson.reflect.TypeToken

internal class CouponListListTypeToken : TypeToken<HttpResult<List<CouponListEntity>>>()
