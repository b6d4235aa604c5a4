package com.valrelio.hh.education.ui.institute

import com.valrelio.hh.education.model.CourseReplyEntity
import com.valrelio.hh.education.model.HttpResult
import com.valrelio.hh.education.model.MultiPageEntity
import com.google.gson.reflect.TypeToken

/**
 * TypeToken 定义 - 课程评价列表分页
 */
class CourseReplyPageToken : TypeToken<HttpResult<MultiPageEntity<CourseReplyEntity>>>()
