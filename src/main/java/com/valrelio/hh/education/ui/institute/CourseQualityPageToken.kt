package com.valrelio.hh.education.ui.institute

import com.valrelio.hh.education.model.CourseListEntity
import com.valrelio.hh.education.model.HttpResult
import com.valrelio.hh.education.model.MultiPageEntity
import com.google.gson.reflect.TypeToken

/**
 * TypeToken 定义 - 课程精选分页列表
 */
class CourseQualityPageToken : TypeToken<HttpResult<MultiPageEntity<CourseListEntity>>>()
