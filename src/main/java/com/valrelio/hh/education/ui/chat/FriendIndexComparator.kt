package com.valrelio.hh.education.ui.chat

import com.valrelio.hh.education.model.FriendListEntity

/**
 * A null index on either side is compared as "#", so it sorts before the letters.
 */
object FriendIndexComparator : Comparator<FriendListEntity> {
    override fun compare(o1: FriendListEntity, o2: FriendListEntity): Int {
        return (o1.index ?: "#").compareTo(o2.index ?: "#")
    }

}
