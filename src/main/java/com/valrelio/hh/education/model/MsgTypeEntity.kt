/*
 * Holds a message type summary with unread count; Gson fills content from msgText.
 */
package com.valrelio.hh.education.model

import com.google.gson.annotations.SerializedName

data class MsgTypeEntity(val createTime: String?,
                         val msgType: Int,
                         @SerializedName("msgText")
                         val content: String?,
                         val unread: Int)
