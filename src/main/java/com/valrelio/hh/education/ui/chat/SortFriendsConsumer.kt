/*
 * Gives each friend a pinyin index built from its userName, then sorts the list in place with
 * FriendIndexComparator. The same list object therefore reaches later stages already sorted.
 */
package com.valrelio.hh.education.ui.chat

import com.valrelio.hh.education.model.FriendListEntity
import com.valrelio.hh.education.model.HttpResult
import com.hyphenate.easeui.utils.EaseCommonUtils
import io.reactivex.functions.Consumer

object SortFriendsConsumer : Consumer<HttpResult<ArrayList<FriendListEntity>>> {
    override fun accept(t: HttpResult<ArrayList<FriendListEntity>>) {
        sortByPinyin(t)
    }

    private fun sortByPinyin(t: HttpResult<ArrayList<FriendListEntity>>) {
        val data = t.data
        // Null or empty data is left untouched and passes on as it came.
        if (data?.isNullOrEmpty() == false) {
            for (user in data) {
                user.index = EaseCommonUtils.getPinyin(user.userName)
            }
            data.sortWith(FriendIndexComparator)
        }
    }

}
