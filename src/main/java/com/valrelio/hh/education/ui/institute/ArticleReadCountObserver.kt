/*
 * Receives the result of the article read-count call and only logs success or the failure message,
 * posting nothing further.
 */
package com.valrelio.hh.education.ui.institute

import com.valrelio.hh.education.api.HttpSubscriber
import com.renvafen.utils.Logger

class ArticleReadCountObserver : HttpSubscriber<Any?>() {
    override fun onSuccess(t: Any?, fromCache: Boolean) {
        Logger.i("资讯阅读量加1成功")
    }

    override fun onError(message: String?) {
        Logger.e("资讯阅读量加1失败>>>$message")
    }
}
