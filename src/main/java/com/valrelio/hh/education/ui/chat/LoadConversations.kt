/*
 * Collects every conversation that holds at least one message, sorts them newest first with
 * ConversationTimeComparator and emits the list once.
 */
package com.valrelio.hh.education.ui.chat

import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMConversation
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

object LoadConversations : ObservableOnSubscribe<ArrayList<EMConversation>> {
    override fun subscribe(it: ObservableEmitter<ArrayList<EMConversation>>) {

            val conversations = EMClient.getInstance().chatManager().allConversations
            // Holds the map's monitor while iterating, so code that synchronizes on the same map
            // cannot change it mid-loop.
            synchronized(conversations) {
                val sortList = ArrayList<EMConversation>()
                for (conversation in conversations.values) {
                    // Only conversations with loaded messages reach the comparator, which reads
                    // each one's last message.
                    if (conversation.allMessages.size != 0) {
                        sortList.add(conversation)
                    }
                }
                sortList.sortWith(ConversationTimeComparator)
                it.onNext(sortList)
                it.onComplete()
        }
    }

}
