/*
 * Holds one message entry; Gson fills content from the msgText key.
 */
package com.valrelio.hh.education.model

import com.google.gson.annotations.SerializedName

data class MsgListEntity(val createTime: String?,
                         val msgId: Int,
                         @SerializedName("msgText")
                         val content: String?
)
