/*
 * Holds the signed-in user and invite messages, backed by the LiteDao store, plus helpers that
 * clear WebView cookies and put click handlers behind a login check. The current user is cached in
 * memory. saveUser writes both the cache and the database, getCurrentUser reads the database only
 * while the cache is empty, and clearCurrentUser empties only the cache. Database calls catch
 * their own exceptions and fall back to null, zero or no action.
 */
package com.valrelio.hh.education

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import com.valrelio.hh.education.model.InviteMessageEntity
import com.valrelio.hh.education.model.UserInfoEntity
import com.valrelio.hh.education.ui.LoginActivity
import com.renvafen.litedao.crud.DataSupport
import com.renvafen.utils.Logger

object UserDataManager {
    private var currentUser: UserInfoEntity? = null

    fun saveInviteMessage(msg: InviteMessageEntity) {
        try {
            // Keyed by easeid, so a second message with the same easeId updates the stored row
            // instead of adding a new one.
            msg.saveOrUpdate("easeid = ?", msg.easeId)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun getUserId(): String? = getCurrentUser().userId

    fun getEaseId(): String? {
        return getCurrentUser().easeId
    }

    fun clearCookies(context: Context) {
        try {
            CookieSyncManager.createInstance(context)
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookie()
            CookieSyncManager.getInstance().sync()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Reaches the view's hidden ListenerInfo by reflection and wraps its current click listener,
     * so it must run after the listener is set. If the view has no listener the cast fails and
     * only an error is logged.
     */
    fun hookClickListener(context: Context, view: View?) {
        try {
            val getListenerInfo = View::class.java.getDeclaredMethod("getListenerInfo")
            getListenerInfo.isAccessible = true
            val listenerInfo = getListenerInfo.invoke(view)
            val listenerInfoClz = Class.forName("android.view.View\$ListenerInfo")
            val mOnClickListener = listenerInfoClz.getDeclaredField("mOnClickListener")
            mOnClickListener.isAccessible = true
            val originalListener = mOnClickListener.get(listenerInfo) as View.OnClickListener
            mOnClickListener.set(listenerInfo, LoginGuardClickListener(context, originalListener))
        } catch (e: Exception) {
            Logger.e("hook OnClickListener failed>>>" + e.message)
        }

    }

    fun saveUser(user: UserInfoEntity) {
        // The cache is set before the write, so it holds the new user even if saving fails.
        currentUser = user
        try {
            user.saveOrUpdate("userid = ?", user.userId)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun deleteInviteMessage(id: String?) {
        try {
            DataSupport.deleteAll(InviteMessageEntity::class.java, "easeid = ?", id)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    val inviteMessages: List<InviteMessageEntity>?
        get() {
            var messages: List<InviteMessageEntity>? = null
            try {
                messages = DataSupport.findAll(InviteMessageEntity::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return messages
        }

    fun getPendingInviteCount(): Int {
            try {
                // Counts only invite messages whose status column is "2", and returns 0 if the
                // query throws.
                return DataSupport.where("status = ?", "2").count(InviteMessageEntity::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return 0
        }

    fun clearCurrentUser() {
        this.currentUser = null
    }

    fun getCurrentUser(): UserInfoEntity {
        if (currentUser == null) {
            try {
                currentUser = DataSupport.findLast(UserInfoEntity::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        // When no user row exists, a blank entity is returned but not cached, so the next call
        // queries the database again.
        return currentUser ?: UserInfoEntity(null, null, null, null, null, null, 0.0, 0, 0, null, null, 0, false, null)
    }

    private class LoginGuardClickListener(private val context: Context, private val listener: View.OnClickListener?) : View.OnClickListener {

        override fun onClick(v: View) {
            val pref = UserPrefs.create()
            val isLoggedIn = pref.isUserLoggedIn()
            // The check runs on every click, so after a later login the wrapped listener runs
            // without hooking again; context must be an Activity for the transition call.
            if (!isLoggedIn) {
                context.startActivity(Intent(context, LoginActivity::class.java))//进入登录页面
                (context as Activity).overridePendingTransition(R.anim.activity_open_pop_enter, R.anim.activity_open_pop_exit)
            } else {
                listener?.onClick(v)
            }
        }
    }
}
