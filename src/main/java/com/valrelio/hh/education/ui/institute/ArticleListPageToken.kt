package com.valrelio.hh.education.ui.institute

import com.valrelio.hh.education.model.ArticleListEntity
import com.valrelio.hh.education.model.HttpResult
import com.valrelio.hh.education.model.MultiPageEntity
import com.google.gson.reflect.TypeToken

/**
 * TypeToken 定义 - 文章列表分页
 */
class ArticleListPageToken : TypeToken<HttpResult<MultiPageEntity<ArticleListEntity>>>()
