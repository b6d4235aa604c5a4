/*
 * Mirrors a successful profile update into the stored user by copying only the field selected by
 * fieldType; a failed result leaves the stored user untouched.
 */
package com.valrelio.hh.education.ui.person

import com.valrelio.hh.education.UserDataManager
import com.valrelio.hh.education.model.HttpResult
import io.reactivex.functions.Consumer

class UserFieldUpdateConsumer<T>(
        private val fieldType: Int,
        private val headImage: String?,
        private val userName: String?,
        private val sex: Int?,
        private val birthday: String?
) : Consumer<T> {
    override fun accept(entity: T) {
        applyUserField(entity as HttpResult<Any?>)
    }

    fun applyUserField(entity: HttpResult<Any?>) {
        if (entity.isSuccess) {
            val userInfo = UserDataManager.getCurrentUser()
            // For example, fieldType 2 copies only userName even when the other values are
            // non-null. A value outside 1 to 4 changes no field, but the user is still saved.
            when (fieldType) {
                1 -> userInfo.headImage = headImage
                2 -> userInfo.userName = userName
                3 -> userInfo.sex = sex
                // A fixed time suffix is appended to whatever birthday string was sent.
                4 -> userInfo.birthday = birthday + " 08:00:00"
            }
            UserDataManager.saveUser(userInfo)
        }
    }
}
