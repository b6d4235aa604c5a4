/*
 * Holds one notice with its id, creation time, title and content.
 */
package com.valrelio.hh.education.model

data class NoticeListEntity(val bulletinId: Int,
                            val createTime: String?,
                            val title: String?,
                            val content: String?)
