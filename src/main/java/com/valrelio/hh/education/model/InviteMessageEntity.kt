/*
 * Holds one invite record with sender ids, time, reason, display details and a read flag, and
 * subclasses DataSupport; status carries one of the InviteMessageStatus codes.
 */
package com.valrelio.hh.education.model

import com.renvafen.litedao.crud.DataSupport

data class InviteMessageEntity(val easeId: String?
                               ,
                               val userId: String?
                               , val time: Long
                               ,
                               val reason: String?
                               ,
                               val status: Int
                               ,
                               val userName: String?
                               ,
                               val headImage: String?
                               ,
                               val phone: String?
                               ,
                               val isRead: Boolean) : DataSupport() {

    /**
     * Five codes from 0 to 4 for status; nothing in the class checks that status stays within
     * them.
     */
    object InviteMessageStatus {

        const val BE_REFUSED = 0

        const val BE_AGREED = 1

        const val BE_APPLY = 2

        const val AGREED = 3

        const val REFUSED = 4
    }

}
