package com.valrelio.hh.education.ui.person

import com.valrelio.hh.education.model.BuyingListEntity
import com.valrelio.hh.education.model.HttpResult
import com.valrelio.hh.education.model.MultiPageEntity
import com.google.gson.reflect.TypeToken

/**
 * 购买记录列表
 */
class BuyingListTypeToken : TypeToken<HttpResult<MultiPageEntity<BuyingListEntity>>>() {
}
