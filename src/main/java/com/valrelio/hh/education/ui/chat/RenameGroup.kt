/*
 * Emitter body that renames groupId on the server to groupName, then emits a result with code "0"
 * carrying groupName as its data, and completes. renameGroup chains RenameGroupConsumer after it.
 */
package com.valrelio.hh.education.ui.chat

import com.valrelio.hh.education.model.HttpResult
import com.hyphenate.chat.EMClient
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

class RenameGroup(val groupId: String?, val groupName: String) : ObservableOnSubscribe<HttpResult<String>> {

    override fun subscribe(it: ObservableEmitter<HttpResult<String>>) {
        EMClient.getInstance().groupManager().changeGroupName(groupId, groupName)
        it.onNext(HttpResult("修改群名称成功", "0", groupName, false))
        it.onComplete()
    }
}
