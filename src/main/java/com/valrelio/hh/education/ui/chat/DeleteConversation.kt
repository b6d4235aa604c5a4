/*
 * Emitter body that deletes a conversation through the chat manager, passing true for the SDK's
 * delete-messages flag. It then emits a success result with code "0" and completes.
 */
package com.valrelio.hh.education.ui.chat

import com.valrelio.hh.education.model.HttpResult
import com.hyphenate.chat.EMClient
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

class DeleteConversation(private val conversationId: String) : ObservableOnSubscribe<HttpResult<Any>> {
    override fun subscribe(it: ObservableEmitter<HttpResult<Any>>) {
        EMClient.getInstance().chatManager().deleteConversation(conversationId, true)
        it.onNext(HttpResult("success", "0", null, false))
        it.onComplete()
    }
}
