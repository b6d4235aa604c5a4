/*
 * Gson TypeToken that captures the full generic type HttpResult<MultiPageEntity<MsgListEntity>>
 * for parsing paged message-list responses.
 */
package com.valrelio.hh.education.ui.message

import com.valrelio.hh.education.model.HttpResult
import com.valrelio.hh.education.model.MsgListEntity
import com.valrelio.hh.education.model.MultiPageEntity
import com.google.gson.reflect.TypeToken

class MessageListType : TypeToken<HttpResult<MultiPageEntity<MsgListEntity>>>()
