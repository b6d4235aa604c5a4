package com.valrelio.hh.education.ui.institute

import com.valrelio.hh.education.model.CourseClassifyEntity
import com.valrelio.hh.education.model.HttpResult
import com.google.gson.reflect.TypeToken

/**
 * TypeToken 定义 - 课程分类列表
 */
class CourseClassifyListToken : TypeToken<HttpResult<List<CourseClassifyEntity>>>()
