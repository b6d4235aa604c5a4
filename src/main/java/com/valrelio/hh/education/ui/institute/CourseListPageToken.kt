package com.valrelio.hh.education.ui.institute

import com.valrelio.hh.education.model.CourseListEntity
import com.valrelio.hh.education.model.HttpResult
import com.valrelio.hh.education.model.MultiPageEntity
import com.google.gson.reflect.TypeToken

/**
 * TypeToken 定义 - 课程列表分页
 */
class CourseListPageToken : TypeToken<HttpResult<MultiPageEntity<CourseListEntity>>>()
