/*
 * Shows friends in a list grouped by their index letter, with a check mark on each row and section
 * lookups for a fast-scroll index. convert hides a row's index header when the previous item has
 * the same index, so only the first row of each run shows it. buildSections fills the two
 * SparseIntArray maps that the section lookups read, so those lookups return 0 until getSections
 * has run. setCheckedIds writes the check state into checkedFlags, and convert reads it back for
 * each row.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import android.util.SparseIntArray
import android.view.View
import android.widget.ImageView
import android.widget.SectionIndexer
import com.valrelio.hh.education.R
import com.valrelio.hh.education.model.FriendListEntity
import com.renvafen.adapter.SingleLayoutAdapter
import com.renvafen.adapter.listview.base.ViewHolder
import com.renvafen.utils.Logger
import com.renvafen.utils.StringUtils

class ContactPickAdapter(context: Context, data: ArrayList<FriendListEntity>, layoutId: Int) :
        SingleLayoutAdapter<FriendListEntity>(context, data, layoutId), SectionIndexer {

    private var positionSections: SparseIntArray? = null
    private var sectionPositions: SparseIntArray? = null
    /**
     * Indexed by row position and sized from the list given to the constructor.
     */
    private var checkedFlags: BooleanArray?

    init {
        checkedFlags = BooleanArray(data.size)
    }

    override fun getPositionForSection(section: Int) = sectionPositions?.get(section) ?: 0

    override fun getSectionForPosition(position: Int) = positionSections?.get(position) ?: 0

    override fun getSections(): Array<out Any?> = buildSections()

    override fun convert(viewHolder: ViewHolder, entity: FriendListEntity, position: Int) {
        val index = entity.index
        var indexTitle: String? = index
        if (position == 0) {
            indexTitle = index
        } else {
            // A null previous item counts as #, so the header is hidden only when this row's index
            // matches that # or the real previous index.
            val preIndex = getItem(position - 1).let { if (it == null) "#" else it.index }
            if (StringUtils.isSameText(index, preIndex)) {
                indexTitle = null
            }
        }

        viewHolder.setVisibility(R.id.tv_user_index, if (indexTitle == null) View.GONE else View.VISIBLE)
        viewHolder.setText(R.id.tv_user_index, indexTitle)
        viewHolder.setText(R.id.tv_user_name, entity.userName)
        with(viewHolder.getView<ImageView>(R.id.iv_check)) {
            isSelected = checkedFlags?.get(position) ?: false
        }

    }

    fun setCheckedIds(checkedIds: ArrayList<String>?) {
        if (null != checkedIds) {
            for (i in 0 until items.size) {
                val easeId = items[i].easeId
                if (checkedIds.contains(easeId)) {
                    checkedFlags?.set(i, true)
                }
            }
        }
    }

    fun getCheckedFlags() = checkedFlags

    fun buildSections(): Array<String> {
        val sectionCount = count
        sectionPositions = SparseIntArray(sectionCount)
        positionSections = SparseIntArray(sectionCount)
        val sections = ArrayList<String>()

        // Section 0 is always "A", and item 0's index is never read. The maps' default of 0 covers
        // section 0 and position 0. For example, indexes A, A, B yield [A, B], with section 1 at
        // position 2.
        sections.add("A")
        for (i in 1 until sectionCount) {
            val item = getItem(i)
            val section = if (item == null) "#" else item.index
            Logger.d("首字母>>>" + section)
            if (!StringUtils.isSameText(sections[sections.size - 1], section)) {
                sections.add(section ?: "#")
                sectionPositions?.put(sections.size - 1, i)
            }
            positionSections?.put(i, sections.size - 1)
        }
        return sections.toTypedArray()
    }
}
