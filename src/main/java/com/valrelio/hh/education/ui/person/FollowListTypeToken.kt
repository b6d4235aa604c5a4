package com.valrelio.hh.education.ui.person

import com.valrelio.hh.education.model.FollowListEntity
import com.valrelio.hh.education.model.HttpResult
import com.valrelio.hh.education.model.MultiPageEntity
import com.google.gson.reflect.TypeToken

/**
 * 关注列表
 */
class FollowListTypeToken : TypeToken<HttpResult<MultiPageEntity<FollowListEntity>>>() {
}
