/*
 * Signs a user in by checking the typed account and password, then chaining a server login with a
 * login to the Hyphenate chat client in one RxJava stream. The server result first passes through
 * saveUserInfo, which stores the token, user ID and user data whenever data is present.
 * createLoginFlow then turns that result into a single HttpResult, logging into the chat client
 * only after a successful server login. A failed chat login clears what saveUserInfo stored. In
 * onSuccess the subscriber resumes JPush, sets the alias, posts "user_login" on RxBus and closes
 * the screen, while onError shows the message.
 */
package com.valrelio.hh.education.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import cn.jpush.android.api.JPushInterface
import com.valrelio.hh.education.R
import com.valrelio.hh.education.UserDataManager
import com.valrelio.hh.education.UserPrefs
import com.valrelio.hh.education.api.ApiManager
import com.valrelio.hh.education.api.HttpSubscriber
import com.valrelio.hh.education.base.RxBus
import com.valrelio.hh.education.base.RxSchedulers
import com.valrelio.hh.education.im.ImManager
import com.valrelio.hh.education.model.HttpResult
import com.valrelio.hh.education.model.UserInfoEntity
import com.valrelio.hh.education.ui.person.ForgetPwdFragment
import com.valrelio.hh.education.ui.person.RegisterFragment
import com.hyphenate.EMCallBack
import com.hyphenate.chat.EMClient
import com.renvafen.fragmentation.BaseActivity
import com.renvafen.litedao.LiteDao
import com.renvafen.utils.Logger
import com.renvafen.utils.StatusBarUtil
import com.renvafen.utils.ToastUtils
import io.reactivex.Observable
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseActivity(), View.OnClickListener {
    
    override fun getLayoutId(): Int = R.layout.activity_login
    
    override fun initView(savedInstanceState: Bundle?) {
        // 设置状态栏
        StatusBarUtil.translucentStatusBar(this, true)
        statusBarHeight = StatusBarUtil.getStatusBarHeight(this)
        
        // Android 4.4及以上版本：返回按钮下移状态栏的高度
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The back button gets a top margin equal to the status bar height, so it sits below
            // the translucent status bar.
            val topMargin = StatusBarUtil.getStatusBarHeight(mContext)
            // 动态设置返回按钮的topMargin
            val backButton = findViewById<ImageView>(R.id.iv_title_back)
            // This cast throws ClassCastException unless the back button's parent is a
            // LinearLayout.
            val layoutParams = backButton.layoutParams as LinearLayout.LayoutParams
            layoutParams.topMargin = topMargin
        }
        
        
        // All four views share this activity as listener and are told apart by id in onClick.
        findViewById<ImageView>(R.id.iv_title_back).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_login).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_user_register).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_forget_password).setOnClickListener(this)
    }
    
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // 填入传入的账号
        val userAccount = intent.getStringExtra("user_account")
        // A missing extra gives null, which EditText shows as empty text, so the cursor below then
        // lands at position 0.
        findViewById<android.widget.EditText>(R.id.et_login_account).setText(userAccount)
        // 设置光标到文本末尾
        findViewById<android.widget.EditText>(R.id.et_login_account).setSelection(findViewById<android.widget.EditText>(R.id.et_login_account).text.length)
    }
    
    override fun onBackPressedSupport() {
        // 如果Fragment栈中有多个Fragment，先pop Fragment
        val fragmentManager = supportFragmentManager
        // With two or more back stack entries a fragment is popped. With one or none the activity
        // closes.
        if (fragmentManager.backStackEntryCount > 1) {
            popFragment()
        } else {
            // Fragment栈只有一个，执行退出动画
            exitWithAnimation()
        }
    }
    
    /**
     * 执行退出动画
     */
    private fun exitWithAnimation() {
        // overridePendingTransition must follow finish directly to replace the default close
        // transition.
        finish()
        // 设置关闭动画
        overridePendingTransition(R.anim.activity_close_pop_enter, R.anim.activity_close_pop_exit)
    }
    
    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_title_back -> {
                // 执行退出动画
                exitWithAnimation()
            }
            R.id.tv_login -> {
                // Because of trim, whitespace-only input counts as empty and is rejected below.
                val account = et_login_account.text.toString().trim()
                val password = et_login_password.text.toString().trim()
                
                // The account is checked before the password, so at most one toast appears and no
                // request is sent.
                if (account.isEmpty()) {
                    ToastUtils.show(mContext, "请输入手机号")
                    return
                }
                
                if (password.isEmpty()) {
                    ToastUtils.show(mContext, "请输入登录密码")
                    return
                }
                
                // 显示加载对话框
                showLoading()
                
                // 发送登录请求
                performLogin(account, password)
            }
            R.id.tv_user_register -> {
                // 加载注册Fragment
                loadRootFragment(R.id.fl_content, RegisterFragment())
            }
            R.id.tv_forget_password -> {
                // 加载忘记密码Fragment
                loadRootFragment(R.id.fl_content, ForgetPwdFragment())
            }
        }
    }
    
    /**
     * 执行登录
     */
    private fun performLogin(account: String, password: String) {
        // 使用RxJava发送登录请求
        ApiManager.instance.getApiService()?.login(account, password)
            ?.doOnNext { loginResult ->
                // 保存用户信息和登录状态
                saveUserInfo(loginResult)
            }
            ?.flatMap { loginResult ->
                // 服务器登录成功后登录环信
                createLoginFlow(loginResult, password)
            }
            ?.compose(RxSchedulers.transformer())
            ?.subscribeWith(object : HttpSubscriber<Any>() {
                // Reached after saveUserInfo has already stored the user, so UserDataManager can
                // supply the ID used in the alias.
                override fun onSuccess(data: Any?, isCache: Boolean) {
                    // 启用极光推送
                    if (JPushInterface.isPushStopped(mContext)) {
                        // Push is resumed only if it was stopped, for example by an earlier
                        // logout.
                        JPushInterface.resumePush(mContext)
                    }
                    // 设置极光推送别名（使用用户ID）
                    val userId = UserDataManager.getUserId()
                    // For example, user ID 42 gives the alias "HHJY_42".
                    val alias = "HHJY_$userId"
                    JPushInterface.setAlias(mContext, 0x4d2, alias)
                    
                    // 隐藏加载对话框
                    hideLoading()
                    
                    // 提示登录成功
                    ToastUtils.show(mContext, "登录成功")
                    
                    // 发送全局登录成功通知
                    RxBus.getInstance().post("user_login")
                    
                    // 关闭Activity，返回到之前的页面
                    finish()
                }
                
                // A null message falls back to the generic retry text. The loading dialog is
                // hidden on this path as well as on success.
                override fun onError(errorMessage: String?) {
                    Logger.e("登录错误>>>" + errorMessage)
                    // 隐藏加载对话框
                    hideLoading()
                    // 提示错误信息
                    ToastUtils.show(mContext, errorMessage ?: "登录失败，请重试")
                }
            })
    }

    /**
     * 服务器登录成功后登录环信，未成功则直接返回服务器的结果
     */
    private fun createLoginFlow(loginResult: HttpResult<UserInfoEntity>, password: String): Observable<HttpResult<Any>> {
        // Each path emits exactly one HttpResult and then completes, so the flatMap in
        // performLogin yields one item per login. On the chat path the emission comes later, from
        // the EMCallBack.
        return Observable.create<HttpResult<Any>> { emitter ->
            if (!loginResult.isSuccess) {
                // A failed server login keeps its msg and code, drops the data and skips the chat
                // login.
                emitter.onNext(HttpResult(loginResult.msg, loginResult.code, null, false))
                emitter.onComplete()
                return@create
            }

            // 获取环信ID
            val easeId = loginResult.data?.easeId
            val chatManageHelper = ImManager.getInstance()
            // If the chat client already holds a session, success with code "0" is reported
            // without logging in again, and easeId goes unused.
            if (chatManageHelper.isLoggedInBefore()) {
                // 已登录，直接返回成功
                emitter.onNext(HttpResult("success", "0", null, false))
                emitter.onComplete()
            } else {

                // Logs into the chat account with the easeId from the server response and the same
                // password typed for the server login.
                EMClient.getInstance().login(easeId, password, object : EMCallBack {
                    override fun onSuccess() {
                        // 加载群组和会话列表
                        EMClient.getInstance().groupManager().loadAllGroups()
                        EMClient.getInstance().chatManager().loadAllConversations()
                        
                        // 发射成功结果
                        emitter.onNext(HttpResult("success", "0", null, false))
                        emitter.onComplete()
                    }

                    override fun onProgress(progress: Int, status: String?) {
                        // 可以在这里更新进度
                    }

                    // Clears the logged-in flag, user ID, token and in-memory user, and refreshes
                    // LiteDao, undoing saveUserInfo so a chat failure leaves the user logged out.
                    override fun onError(code: Int, message: String?) {
                        // 根据错误码设置不同的错误信息
                        var errorMsg = message
                        
                        // 清除用户相关信息
                        UserPrefs.getInstance()?.setUserLoggedIn(false)
                        UserPrefs.getInstance()?.clearUserId()
                        UserPrefs.getInstance()?.clearUserToken()
                        // 清除内存中的用户数据
                        UserDataManager.clearCurrentUser()
                        // 刷新LiteDao单例对象
                        LiteDao.refreshLiteDao()
                        
                        // Only codes 204 and 102 get fixed texts. Any other code keeps the
                        // client's message. For example, code 102 yields HttpResult("登录密码错误",
                        // "102", null, false).
                        when (code) {
                            204 -> {
                                errorMsg = "用户不存在"
                            }
                            102 -> {
                                errorMsg = "登录密码错误"
                            }
                        }
                        
                        // 发射失败结果
                        emitter.onNext(HttpResult(errorMsg, "" + code, null, false))
                        emitter.onComplete()
                    }
                })
            }
        }
    }
    
    /**
     * 保存用户信息和登录状态
     */
    private fun saveUserInfo(loginResult: HttpResult<UserInfoEntity>) {
        // 记录登录结果到日志（不含用户数据）
        Logger.i("登录信息>>>code=" + loginResult.code + ", msg=" + loginResult.msg)
        // With null data, as on a failed server login, nothing is stored and only the log line is
        // written.
        loginResult.data?.let { userInfo ->
            // 保存用户信息
            UserPrefs.getInstance()?.setUserToken(userInfo.token)
            UserPrefs.getInstance()?.setUserLoggedIn(true)
            // LiteDao is refreshed only after the new user ID is stored. The chat error path
            // likewise refreshes it after the ID is cleared.
            UserPrefs.getInstance()?.setUserId(userInfo.userId)
            
            // 刷新LiteDao单例对象
            LiteDao.refreshLiteDao()
            
            // 保存用户信息
            UserDataManager.saveUser(userInfo)
        }
    }
}
