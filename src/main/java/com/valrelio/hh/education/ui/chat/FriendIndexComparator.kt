package com.valrelio.hh.education.ui.chat

import com.valrelio.hh.education.model.FriendListEntity

/**
 * A null index on either side is compared as "#", so it sorts before the letters.
 */
object FriendIndexComparator : Comparator<FriendListEntity> {
    override fun compare(o1: FriendListEntity, o2: FriendListEntity): Int {
        val index = o1.index
        if (index != null) {
            return index.compareTo(o2.index ?: "#")
        } else {
            return "#".compareTo(o2.index ?: "#")
        }
    }

}
