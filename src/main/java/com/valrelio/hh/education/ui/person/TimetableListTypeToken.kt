package com.valrelio.hh.education.ui.person

import com.valrelio.hh.education.model.HttpResult
import com.valrelio.hh.education.model.TimetableEntity
import com.google.gson.reflect.TypeToken

/**
 * 课程表TypeToken
 */
class TimetableListTypeToken : TypeToken<HttpResult<List<TimetableEntity>>>() {
}
