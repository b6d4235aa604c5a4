/*
 * Emitter body that asks the server for one page of joined groups, using pageNum and pageSize as
 * given. It emits the page once, wrapped in a result with code "0", and does not call onComplete.
 */
package com.valrelio.hh.education.ui.chat

import com.valrelio.hh.education.model.HttpResult
import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMGroup
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

class JoinedGroupsFetcher(private val pageNum: Int, private val pageSize: Int) : ObservableOnSubscribe<HttpResult<List<EMGroup>>> {
    override fun subscribe(it: ObservableEmitter<HttpResult<List<EMGroup>>>) {
        val groupList = EMClient.getInstance().groupManager().getJoinedGroupsFromServer(pageNum, pageSize)
        it.onNext(HttpResult("获取群成功", "0", groupList, false))
    }
}
