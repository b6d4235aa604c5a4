/*
 * Gson type token that keeps the generic type HttpResult<List<RedPacketEntity>> available at
 * runtime, despite erasure.
 */
package com.valrelio.hh.education.ui.wallet

import com.valrelio.hh.education.model.HttpResult
import com.valrelio.hh.education.model.RedPacketEntity
import com.google.gson.reflect.TypeToken

internal class RedPacketListTypeToken : TypeToken<HttpResult<List<RedPacketEntity>>>()
