package com.valrelio.hh.education.ui.institute

import com.valrelio.hh.education.model.CourseVideoEntity
import com.valrelio.hh.education.model.HttpResult
import com.valrelio.hh.education.model.MultiPageEntity
import com.google.gson.reflect.TypeToken

/**
 * TypeToken 定义 - 课程推荐视频列表分页
 */
class RecommendVideoPageToken : TypeToken<HttpResult<MultiPageEntity<CourseVideoEntity>>>()
