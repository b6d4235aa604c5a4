/*
 * Gson TypeToken capturing HttpResult<MultiPageEntity<NoticeListEntity>> so paged notice responses
 * keep their element type when parsed.
 */
package com.valrelio.hh.education.ui.message

import com.valrelio.hh.education.model.HttpResult
import com.valrelio.hh.education.model.MultiPageEntity
import com.valrelio.hh.education.model.NoticeListEntity
import com.google.gson.reflect.TypeToken

class NoticeListType : TypeToken<HttpResult<MultiPageEntity<NoticeListEntity>>>()
