/*
 * Captures the full generic type HttpResult<ArrayList<FriendListEntity>> for Gson. loadFriendList
 * passes it to HttpClient.request.
 */
package com.valrelio.hh.education.ui.chat

import com.valrelio.hh.education.model.FriendListEntity
import com.valrelio.hh.education.model.HttpResult
import com.google.gson.reflect.TypeToken

class FriendListTypeToken : TypeToken<HttpResult<ArrayList<FriendListEntity>>>()
