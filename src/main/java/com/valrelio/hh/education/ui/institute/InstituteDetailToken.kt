/*
 * Gson TypeToken for an HttpResult holding a single InstituteDetailEntity, the institute detail
 * response.
 */
package com.valrelio.hh.education.ui.institute

import com.valrelio.hh.education.model.HttpResult
import com.valrelio.hh.education.model.InstituteDetailEntity
import com.google.gson.reflect.TypeToken

class InstituteDetailToken : TypeToken<HttpResult<InstituteDetailEntity>>()
