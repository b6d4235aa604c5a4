package com.valrelio.hh.education.ui.chat

import com.valrelio.hh.education.model.FriendListEntity

/**
 * A null index on the left always sorts first. A null on the right is compared as "#".
 */
object FriendIndexComparator : Comparator<FriendListEntity> {
    override fun compare(o1: FriendListEntity, o2: FriendListEntity): Int {
        val index = o1.index
        if (index != null) {
            return index.compareTo(o2.index ?: "#")
        } else {
            return -1
        }
    }

}
