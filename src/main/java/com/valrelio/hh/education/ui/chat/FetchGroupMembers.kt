/*
 * Builds a list of group member ids with the owner's id first, then pages through the server's
 * member list and emits the whole list once.
 */
package com.valrelio.hh.education.ui.chat

import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMCursorResult
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

class FetchGroupMembers(private val ownerId: String?, private val groupId: String?) : ObservableOnSubscribe<ArrayList<String>> {
    override fun subscribe(it: ObservableEmitter<ArrayList<String>>) {
        val allIds = ArrayList<String>()
        // The owner always goes first, and a null owner becomes "".
        allIds.add(ownerId.orEmpty())

        // Page through the members 20 at a time until the cursor runs out or a page comes back short
        var cursor: EMCursorResult<String>? = null
        do {
            cursor = EMClient.getInstance().groupManager().fetchGroupMembers(
                groupId,
                cursor?.cursor ?: "",
                20
            )
            // Example: 45 members arrive as pages of 20, 20 and 5. The short third page ends the
            // loop, leaving the owner plus 45 ids. An empty cursor also stops it, even after a
            // full page.
            if (cursor != null) {
                allIds.addAll(cursor.data)
            }
        } while (!cursor?.cursor.isNullOrEmpty() && cursor?.data?.size == 20)
        it.onNext(allIds)
        it.onComplete()
    }
}
