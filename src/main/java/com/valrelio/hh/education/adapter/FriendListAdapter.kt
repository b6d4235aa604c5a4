/*
 * Binds a friend ListView grouped under alphabetical headers and implements SectionIndexer for
 * fast scrolling. convert shows an index header when a row's index differs from the row above, and
 * adds a relationship tag. buildSections computes the section names and the two lookup maps that
 * getPositionForSection and getSectionForPosition read. getSections rebuilds those maps on every
 * call, so they follow the current items.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import android.util.SparseIntArray
import android.view.View
import android.widget.SectionIndexer
import com.valrelio.hh.education.R
import com.valrelio.hh.education.model.FriendListEntity
import com.renvafen.adapter.SingleLayoutAdapter
import com.renvafen.adapter.listview.base.ViewHolder
import com.renvafen.utils.Logger
import com.renvafen.utils.StringUtils

class FriendListAdapter(context: Context, data: ArrayList<FriendListEntity>, layoutId: Int) : SingleLayoutAdapter<FriendListEntity>(context, data, layoutId), SectionIndexer {

    /**
     * Null until the first getSections call, and before that both indexer getters return 0. A key
     * missing from a built map also reads as 0, which fits section 0 and position 0.
     */
    private var sectionToPosition: SparseIntArray? = null
    private var positionToSection: SparseIntArray? = null

    override fun getPositionForSection(sectionIndex: Int): Int {
        return sectionToPosition?.get(sectionIndex) ?: 0
    }

    override fun getSectionForPosition(position: Int): Int {
        return positionToSection?.get(position) ?: 0
    }

    override fun getSections(): Array<out Any> {
        return buildSections()
    }

    override fun convert(viewHolder: ViewHolder, entity: FriendListEntity, position: Int) {
        var title: String? = null
        val index = entity.index
        // The first row always carries a header. A later row gets one only when its index differs
        // from the previous row's, with a null previous row counting as "#".
        if (position == 0) {
            title = index
        } else {
            val preEntity = getItem(position - 1)
            val preIndex = if (preEntity == null) "#" else preEntity.index
            if (!StringUtils.isSameText(index, preIndex)) {
                title = index
            }
        }
        viewHolder.setVisibility(R.id.tv_user_index, if (title == null) View.GONE else View.VISIBLE)
        viewHolder.setText(R.id.tv_user_index, title)
        viewHolder.setText(R.id.tv_user_name, entity.userName)

        // Types 1 and 2 show their own tag labels. For any other type the tag is hidden, so the
        // fallback text is set but never visible.
        val type = entity.type
        viewHolder.setVisible(R.id.tv_user_tag, type == 1 || type == 2)
        viewHolder.setText(R.id.tv_user_tag, when (type) {
            1 -> "家人"
            2 -> "老师"
            else -> "标签"
        })
    }

    /**
     * 构建索引，设置索引和列表位置的对应 SectionToPosition为section对应的第一个position
     */
    fun buildSections(): Array<String> {
        // Same mapping as the city list: section 0 is the first row's index. Indexes A,B,B give
        // sections [A,B], with sectionToPosition {1:1} and positionToSection {1:1, 2:1}. A null
        // index becomes "#".
        val size = count
        sectionToPosition = SparseIntArray(size)
        positionToSection = SparseIntArray(size)

        val sections = ArrayList<String>()
        sections.add(items.firstOrNull()?.index ?: "#")
        var sectionValue: String?
        for (i in 1..size - 1) {
            val entity = getItem(i)
            sectionValue = if (entity == null) "#" else entity.index
            Logger.d("首字母>>>$sectionValue")
            var lastSectionIndex = sections.size - 1
            val lastSection = sections[lastSectionIndex]
            if (!StringUtils.isSameText(lastSection, sectionValue)) {
                if (sectionValue == null)
                    sectionValue = "#"
                sections.add(sectionValue)
                lastSectionIndex++
                sectionToPosition?.put(lastSectionIndex, i)
            }
            positionToSection?.put(i, lastSectionIndex)
        }
        return sections.toTypedArray()
    }
}
