/*
 * Gson TypeToken capturing HttpResult<List<MsgTypeEntity>> so the message-type list response keeps
 * its generic type.
 */
package com.valrelio.hh.education.ui.message

import com.valrelio.hh.education.model.HttpResult
import com.valrelio.hh.education.model.MsgTypeEntity
import com.google.gson.reflect.TypeToken

class MessageTypeListType : TypeToken<HttpResult<List<MsgTypeEntity>>>()
