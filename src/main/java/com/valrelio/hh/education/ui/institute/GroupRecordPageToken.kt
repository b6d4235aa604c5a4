package com.valrelio.hh.education.ui.institute

import com.valrelio.hh.education.model.GroupRecordEntity
import com.valrelio.hh.education.model.HttpResult
import com.valrelio.hh.education.model.MultiPageEntity
import com.google.gson.reflect.TypeToken

/**
 * TypeToken 定义 - 拼团记录列表分页
 */
class GroupRecordPageToken : TypeToken<HttpResult<MultiPageEntity<GroupRecordEntity>>>()
