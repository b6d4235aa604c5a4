/*
 * Stores a fetched user profile locally. Each result is logged in full as JSON, and its data
 * replaces the stored user when it is non-null. Being an object, one shared instance serves every
 * loadUserInfo call.
 */
package com.valrelio.hh.education.ui.person

import com.valrelio.hh.education.UserDataManager
import com.valrelio.hh.education.model.HttpResult
import com.valrelio.hh.education.model.UserInfoEntity
import com.renvafen.utils.GsonUtil
import com.renvafen.utils.Logger
import io.reactivex.functions.Consumer

object UserInfoConsumer : Consumer<Any> {

    override fun accept(entity: Any) {
        saveUserInfo(entity as HttpResult<UserInfoEntity>)
    }

    fun saveUserInfo(userInfoEntityHttpResult: HttpResult<UserInfoEntity>) {
        Logger.i("用户信息>>>" + GsonUtil.getGson().toJson(userInfoEntityHttpResult))
        val userInfo = userInfoEntityHttpResult.data
        if (userInfo != null) {
            UserDataManager.saveUser(userInfo)
        }
    }
}
