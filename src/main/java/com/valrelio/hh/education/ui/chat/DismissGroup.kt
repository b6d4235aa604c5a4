/*
 * Emitter body that destroys groupId through the group manager, then emits a result with code "0"
 * and completes. If the SDK call throws, the stream ends with an error before anything is emitted.
 */
package com.valrelio.hh.education.ui.chat

import com.valrelio.hh.education.model.HttpResult
import com.hyphenate.chat.EMClient
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

class DismissGroup(private val groupId: String?) : ObservableOnSubscribe<HttpResult<Any>> {
    override fun subscribe(it: ObservableEmitter<HttpResult<Any>>) {
        EMClient.getInstance().groupManager().destroyGroup(groupId)
        it.onNext(HttpResult("解散群成功", "0", null, false))
        it.onComplete()
    }
}
