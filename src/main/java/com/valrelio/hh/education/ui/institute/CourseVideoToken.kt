package com.valrelio.hh.education.ui.institute

import com.valrelio.hh.education.model.CourseVideoEntity
import com.valrelio.hh.education.model.HttpResult
import com.google.gson.reflect.TypeToken

/**
 * TypeToken 定义 - 课程视频详情
 */
class CourseVideoToken : TypeToken<HttpResult<CourseVideoEntity>>()
