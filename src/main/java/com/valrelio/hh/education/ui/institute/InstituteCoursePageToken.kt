/*
 * Gson TypeToken for an HttpResult wrapping one page of CourseListEntity items, used by the
 * institute course load.
 */
package com.valrelio.hh.education.ui.institute

import com.valrelio.hh.education.model.CourseListEntity
import com.valrelio.hh.education.model.HttpResult
import com.valrelio.hh.education.model.MultiPageEntity
import com.google.gson.reflect.TypeToken

class InstituteCoursePageToken : TypeToken<HttpResult<MultiPageEntity<CourseListEntity>>>()
