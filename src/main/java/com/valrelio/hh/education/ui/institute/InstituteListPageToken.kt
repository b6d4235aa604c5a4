/*
 * Gson TypeToken for an HttpResult wrapping one page of InstituteListEntity items, used by the
 * institute list load.
 */
package com.valrelio.hh.education.ui.institute

import com.valrelio.hh.education.model.HttpResult
import com.valrelio.hh.education.model.InstituteListEntity
import com.valrelio.hh.education.model.MultiPageEntity
import com.google.gson.reflect.TypeToken

class InstituteListPageToken : TypeToken<HttpResult<MultiPageEntity<InstituteListEntity>>>()
