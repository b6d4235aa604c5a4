/*
 * Typed wrapper over BasePreferences for the "edu_user_prefs" file, covering the user id, token,
 * login flag, first-run flag and a search history list stored as JSON. create() builds a new
 * wrapper from the application instance on each call.
 */
package com.valrelio.hh.education

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.renvafen.utils.BasePreferences
import com.renvafen.utils.GsonUtil

/**
 * Summary:用户参数设置类
 */

class UserPrefs private constructor(context: Context?, name: String) : BasePreferences(context, name) {

    fun setUserId(userId: String?) {
        put("user_id", userId)
    }

    fun getUserId(): String? {
        // Defaults to "temp" when no id is stored, and DatabaseModule puts this value in the
        // database file name.
        return getString("user_id", "temp")
    }

    fun setUserToken(token: String?) {
        put("user_token", token)
    }

    fun getUserToken(): String? {
        return getString("user_token")
    }

    fun clearUserId() {
        remove("user_id")
    }

    fun clearUserToken() {
        remove("user_token")
    }

    fun setUserLoggedIn(isLoggedIn: Boolean) {
        put("user_is_login", isLoggedIn)
    }

    fun isUserLoggedIn(): Boolean {
        return getBoolean("user_is_login")
    }

    fun setFirstRun(isFirstRun: Boolean) {
        put("is_first_run", isFirstRun)
    }

    fun isFirstRun(): Boolean {
        return getBoolean("is_first_run", true)
    }

    //搜索记录
    fun addSearchHistory(history: String?) {

        // Keeps at most 8 entries, newest first, and does not remove duplicates. With 8 stored
        // entries [a..h], adding x drops h and gives [x, a..g].
        if (history == null || history.isEmpty()) return
        val list = searchHistory
        // A stored value that cannot be parsed makes the list null, so history restarts from this
        // single entry.
        if (list == null || list.isEmpty()) {
            val arrayList = ArrayList<String>()
            arrayList.add(history)
            put("search_history", GsonUtil.getGson().toJson(arrayList))
        } else {
            if (list.size == 8) {
                list.removeAt(list.size - 1)
            }
            list.add(0, history)
            put("search_history", GsonUtil.getGson().toJson(list))
        }
    }

    //TypeToken
    private class SearchHistoryType : TypeToken<ArrayList<String>>()

    val searchHistory: ArrayList<String>?
        get() {
            /**
             * A missing key yields "[]" and therefore an empty list; null is returned only if
             * parsing throws.
             */
            val searchHistory = getString("search_history", "[]")
            try {
                return GsonUtil.getGson().fromJson<ArrayList<String>>(searchHistory, SearchHistoryType().type)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return null
        }

    fun clearSearchHistory() {
        remove("search_history")
    }

    companion object {

        /** Null before the application is created. */
        fun getInstance(): UserPrefs? = EduApplication.getInstance()?.let { create() }

        fun create(): UserPrefs {
            return UserPrefs(EduApplication.getInstance(), "edu_user_prefs")
        }
    }
}
