/*
 * Configures the LiteDao database through its file name, the entity classes it maps and its schema
 * version.
 */
package com.valrelio.hh.education

import com.valrelio.hh.education.model.InviteMessageEntity
import com.valrelio.hh.education.model.UserInfoEntity
import com.hyphenate.easeui.domain.EaseGroup
import com.hyphenate.easeui.domain.EaseUser
import com.renvafen.litedao.parser.LiteDaoModule

/**
 * 数据库配置模块。每当增加了一个数据库相关的模型
 * ( Model )都要在 [getClassList] 增加该模型的类。
 */
class DatabaseModule : LiteDaoModule {

    override fun getDbName(): String {
        val pref = UserPrefs.create()
        // Each user gets a separate file; with no stored user id UserPrefs returns "temp", which
        // gives "temp_user.db".
        return pref.getUserId() + "_user.db"
    }

    /**
     * Builds a new list on each call, with the two app entities followed by the two EaseUI domain
     * classes.
     */
    override fun getClassList(): List<Class<*>> {
        val dbEntityList = ArrayList<Class<*>>()
        dbEntityList.add(UserInfoEntity::class.java)
        dbEntityList.add(InviteMessageEntity::class.java)
        dbEntityList.add(EaseUser::class.java)
        dbEntityList.add(EaseGroup::class.java)


        return dbEntityList
    }

    override fun getVersion(): Int {
        return 2
    }
}
