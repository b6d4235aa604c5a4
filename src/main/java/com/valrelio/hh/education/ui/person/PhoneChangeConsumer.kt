/*
 * Keeps the stored user in step with a finished phone change. On a successful HttpResult it writes
 * the new phone into the current user, saves it, and posts "user_change_phone" on RxBus. Generic T
 * lets it sit in doOnNext on any stream type.
 */
package com.valrelio.hh.education.ui.person

import com.valrelio.hh.education.UserDataManager
import com.valrelio.hh.education.base.RxBus
import com.valrelio.hh.education.model.HttpResult
import io.reactivex.functions.Consumer

class PhoneChangeConsumer<T>(private val phone: String?) : Consumer<T> {

    override fun accept(entity: T) {
        applyPhoneChange(entity as HttpResult<Any?>)
    }

    fun applyPhoneChange(entity: HttpResult<Any?>) {
        if (entity.isSuccess) {
            val userInfo = UserDataManager.getCurrentUser()
            userInfo.phone = phone
            UserDataManager.saveUser(userInfo)

            RxBus.getInstance().post("user_change_phone")
        }
    }
}
