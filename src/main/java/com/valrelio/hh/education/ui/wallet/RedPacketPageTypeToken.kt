/*
 * Gson type token that keeps the generic type HttpResult<MultiPageEntity<RedPacketEntity>>
 * available at runtime, despite erasure, for paged red-packet responses.
 */
package com.valrelio.hh.education.ui.wallet

import com.valrelio.hh.education.model.HttpResult
import com.valrelio.hh.education.model.MultiPageEntity
import com.valrelio.hh.education.model.RedPacketEntity
import com.google.gson.reflect.TypeToken

internal class RedPacketPageTypeToken : TypeToken<HttpResult<MultiPageEntity<RedPacketEntity>>>()
