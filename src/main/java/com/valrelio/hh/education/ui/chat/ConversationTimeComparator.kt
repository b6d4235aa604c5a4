/*
 * Orders conversations by the time of their last message, newest first. Example: with times 200
 * and 100, compare returns -1, placing 200 ahead, and equal times return 0. Every conversation
 * compared must have a last message.
 */
package com.valrelio.hh.education.ui.chat

import com.hyphenate.chat.EMConversation

object ConversationTimeComparator : Comparator<EMConversation> {
        override fun compare(o1: EMConversation, o2: EMConversation): Int {
            return compareByLastMessageTime(o1, o2)
        }

        /**
         * if same return 0,else return -1 and 1
         */
        private fun compareByLastMessageTime(o1: EMConversation, o2: EMConversation): Int {
            if (o1.lastMessage.msgTime == o2.lastMessage.msgTime) {
                return 0
            } else {
                return if (o1.lastMessage.msgTime > o2.lastMessage.msgTime) -1 else 1
            }
        }
    }
