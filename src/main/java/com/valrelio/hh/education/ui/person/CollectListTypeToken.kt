package com.valrelio.hh.education.ui.person

import com.valrelio.hh.education.model.CollectListEntity
import com.valrelio.hh.education.model.HttpResult
import com.valrelio.hh.education.model.MultiPageEntity
import com.google.gson.reflect.TypeToken

/**
 * 收藏列表
 */
class CollectListTypeToken : TypeToken<HttpResult<MultiPageEntity<CollectListEntity>>>() {
}
