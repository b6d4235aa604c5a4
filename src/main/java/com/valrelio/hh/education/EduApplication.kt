/*
 * Application entry that stores itself in a static holder, then sets up logging, the LiteDao
 * database, the IM manager, JPush, Bugly and the image preview loader. Push registration and the
 * push error listener are set only in the main process. The static instance is null until onCreate
 * runs, so code that calls getInstance earlier gets null.
 */
package com.valrelio.hh.education

import android.support.multidex.MultiDexApplication
import cn.jpush.android.api.JPushInterface
import com.valrelio.hh.education.im.ImManager
import com.valrelio.hh.education.helper.PushManager
import com.hyphenate.easeui.controller.EaseUI
import com.hyphenate.push.EMPushHelper
import com.hyphenate.push.EMPushType
import com.hyphenate.push.PushListener
import com.hyphenate.util.EMLog
import com.renvafen.litedao.LiteDao
import com.renvafen.utils.Logger
import com.tencent.bugly.Bugly

/**
 * 教育应用程序类
 */
class EduApplication : MultiDexApplication() {

    /**
     * The location fields start as null and 0.0 and are shared through the application instance.
     */
    var city: String? = null
    var locationName: String? = null
    var latitude: Double = 0.0
    var longitude: Double = 0.0


    override fun onCreate() {
        super.onCreate()
        // Must run first, because LiteDao, ImManager and Bugly receive getInstance(), and
        // DatabaseModule builds UserPrefs from that instance for the database name.
        setInstance(this)
        Logger.level = 0
        LiteDao.initialize(getInstance(), DatabaseModule())
        ImManager.getInstance().init(getInstance(), false)

        JPushInterface.setDebugMode(false)
        JPushInterface.init(this)
        Bugly.init(getInstance(), "YOUR_BUGLY_APP_ID", false)
        com.renvafen.images.preview.ImagePreview.getInstance().setImageLoader(com.renvafen.images.preview.impl.DefaultImageLoader())

        //只在主进程中初始化
        val main = EaseUI.getInstance().isMainProcess(this)
        if (main) {
            PushManager.getInstance().init(EduApplication.getInstance())
            //注册推送错误回调
            EMPushHelper.getInstance().setPushListener(PushErrorListener())
        }
    }

    companion object {

        private var instance: EduApplication? = null

        fun getInstance(): EduApplication? {
            return instance
        }

        fun setInstance(application: EduApplication) {
            instance = application
        }

    }

    class PushErrorListener : PushListener() {
        override fun onError(pushType: EMPushType, errorCode: Long) {
            EMLog.e("PushClient", "Push client occur a error: " + pushType + " - " + errorCode)

        }
    }
}
