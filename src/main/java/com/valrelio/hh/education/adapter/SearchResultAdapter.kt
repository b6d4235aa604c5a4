/*
 * Shows mixed search results. Entries that carry an adviser use a separate adviser layout through
 * an added view delegate, while other entries show an institute with its courses in a nested
 * horizontal list. The keyword and the course-click listener are held here and passed to each
 * nested CourseListAdapter when its row is bound, so both should be set before binding. A click in
 * a nested list is mapped back to its course entity and forwarded to the outer listener.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.valrelio.hh.education.R
import com.valrelio.hh.education.model.AdviserListEntity
import com.valrelio.hh.education.model.CourseListEntity
import com.valrelio.hh.education.model.SearchListEntity
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.base.ItemViewDelegate
import com.renvafen.adapter.recyclerview.base.ViewHolder
import com.renvafen.utils.SizeUtils

import java.text.DecimalFormat

/**
 * 搜索结果适配器
 */
class SearchResultAdapter(context: Context, data: ArrayList<SearchListEntity>, layoutId: Int) : CommonAdapter<SearchListEntity>(context, data, layoutId) {
    /**
     * Optional; course clicks are dropped while it is null.
     */
    private var listener: OnCourseClickListener? = null
    private var keyword = ""

    init {
        addItemViewDelegate(object : ItemViewDelegate<SearchListEntity> {
            override fun getItemViewLayoutId(): Int = R.layout.recycler_item_search_adviser

            override fun convert(holder: ViewHolder, t: SearchListEntity, position: Int) {
                bindAdviser(holder, t.adviser)
            }

            // An entry goes to the adviser layout only when its adviser is non-null.
            override fun isForViewType(entity: SearchListEntity?, position: Int): Boolean = entity?.adviser != null
        })
    }

    fun setListener(listener: OnCourseClickListener) {
        this.listener = listener
    }

    override fun convert(viewHolder: ViewHolder, item: SearchListEntity, position: Int) {
        val agency = item.agency
        viewHolder.setImageUrl(R.id.iv_institute_avatar, agency?.agencyAvatar, R.drawable.list_item_place_photo)
        viewHolder.setText(R.id.tv_institute_name, agency?.agencyName)
        viewHolder.setText(R.id.tv_institute_summary, agency?.agencySummary)
        // A missing agency reads as distance 0, so the row shows 0米.
        val distance = agency?.distance ?: 0.0
        val format = DecimalFormat(".00")
        viewHolder.setText(R.id.tv_institute_distance, if (distance < 1000) "${distance.toInt()}米" else "${format.format(distance / 1000)}公里")
        val courseList = agency?.courseList
        val rvCourseList = viewHolder.getView(R.id.rv_course_list) as RecyclerView
        // An empty or missing course list hides the nested list and returns before any adapter or
        // click handler is attached.
        if (courseList == null || courseList.size <= 0) {
            rvCourseList.visibility = View.GONE
            return
        }
        rvCourseList.visibility = View.VISIBLE
        // A new nested adapter is created on every bind and reads the agency's course list
        // directly.
        val adapter = CourseListAdapter(mContext, courseList, R.layout.recycler_item_search_course)
        rvCourseList.layoutManager = LinearLayoutManager(mContext).apply { orientation = LinearLayoutManager.HORIZONTAL }
        // 间距装饰只添加一次，用 tag 标记
        if (rvCourseList.tag == null) {
            // Recycled rows keep their RecyclerView, so without this check each rebind would stack
            // another decoration and widen the gaps.
            val decoration = CourseSpacingDecoration()
            rvCourseList.addItemDecoration(decoration)
            rvCourseList.tag = decoration
        }
        // Set before the adapter is attached, so the first layout already highlights the keyword.
        adapter.setKeyword(keyword)
        rvCourseList.adapter = adapter
        adapter.setOnItemClickListener(object : CommonAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int) {
                // position indexes the nested adapter, so the entity is the course that was
                // tapped, not the outer search entry.
                val entity = adapter.getItem(position)
                listener?.onCourseClick(entity)
            }
        })
    }

    /**
     * Affects only rows bound after the call.
     */
    fun setKeyword(keyword: String) {
        this.keyword = keyword
    }

    /**
     * Same binding as AdviserListAdapter, but it tolerates a null adviser by passing nulls to the
     * holder and showing 0米 for distance.
     */
    private fun bindAdviser(holder: ViewHolder, entity: AdviserListEntity?) {
        holder.run {
            setImageUrl(R.id.iv_adviser_avatar, entity?.avatar, R.drawable.ic_user_avatar_default)
            setText(R.id.tv_adviser_name, entity?.username)
            setText(R.id.tv_adviser_label, entity?.label)
            setText(R.id.tv_city_name, entity?.adviserAddress)
            setText(R.id.tv_school_name, entity?.adviserUnit)
            setText(R.id.tv_school_profile, entity?.summary)
            val distance = entity?.distance ?: 0.0
            val format = DecimalFormat(".00")
            setText(R.id.tv_adviser_distance, if (distance < 1000) "${distance.toInt()}米" else "${format.format(distance / 1000)}公里")
        }
    }

    /**
     * 课程列表的Item间距装饰器
     */
    private class CourseSpacingDecoration : RecyclerView.ItemDecoration() {

        /**
         * The first course gets a left inset of 146 scaled width units and every later one gets
         * 26; no other side of outRect is set.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State?) {
            when (parent.getChildLayoutPosition(view)) {
                0 -> outRect.left = SizeUtils.scaleWidth(146)
                else -> outRect.left = SizeUtils.scaleWidth(26)
            }
        }
    }

    /**
     * Receives the course entity tapped in any institute's nested list.
     */
    interface OnCourseClickListener {
        fun onCourseClick(entity: CourseListEntity)
    }
}
