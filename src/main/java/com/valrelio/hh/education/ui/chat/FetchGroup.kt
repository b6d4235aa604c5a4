/*
 * Emitter body that fetches groupId's group from the server, passing true to the SDK call, and
 * emits it once before completing.
 */
package com.valrelio.hh.education.ui.chat

import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMGroup
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

class FetchGroup(private val groupId: String?) : ObservableOnSubscribe<EMGroup> {
    override fun subscribe(it: ObservableEmitter<EMGroup>) {
        val group = EMClient.getInstance().groupManager().getGroupFromServer(groupId, true)
        it.onNext(group)
        it.onComplete()
    }
}
