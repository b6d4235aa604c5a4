/*
 * Emitter body that leaves groupId through the group manager, then emits a result with code "0"
 * and completes. If the SDK call throws, the stream errors instead.
 */
package com.valrelio.hh.education.ui.chat

import com.valrelio.hh.education.model.HttpResult
import com.hyphenate.chat.EMClient
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

class LeaveGroup(private val groupId: String?) : ObservableOnSubscribe<HttpResult<Any>> {
    override fun subscribe(it: ObservableEmitter<HttpResult<Any>>) {
        EMClient.getInstance().groupManager().leaveGroup(groupId)
        it.onNext(HttpResult("退出群成功", "0", null, false))
        it.onComplete()
    }
}
