/*
 * Binds course rows with a cover image, name and price, and colours the part of the name that
 * matches the current search keyword in the primary colour.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.widget.TextView

import com.valrelio.hh.education.R
import com.valrelio.hh.education.model.CourseListEntity
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.base.ViewHolder

class CourseListAdapter(context: Context, data: ArrayList<CourseListEntity>, layoutId: Int) : CommonAdapter<CourseListEntity>(context, data, layoutId) {
    /**
     * Set through setKeyword before rows are bound; changing it does not refresh rows already on
     * screen.
     */
    private var keyword = ""

    override fun convert(viewHolder: ViewHolder, item: CourseListEntity, position: Int) {
        viewHolder.run {
            item.run {
                setImageUrl(R.id.iv_course_avatar, headImage, R.drawable.list_item_place_photo)
                val tvName = getView(R.id.tv_course_name) as TextView
                val courseName = name ?: ""
                // 高亮课程名中的搜索关键字
                if (courseName.contains(keyword)) {
                    val spannable = SpannableStringBuilder(courseName)
                    // Only the first match is coloured: for keyword 数学 in 初中数学, indexOf gives 2,
                    // so the span covers characters 2 to 4.
                    spannable.setSpan(ForegroundColorSpan(mContext.resources.getColor(R.color.colorPrimary)),
                            courseName.indexOf(keyword), courseName.indexOf(keyword) + keyword.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                    tvName.setText(spannable)
                } else tvName.text = courseName
                setText(R.id.tv_course_price, "¥$price")
            }
        }
    }

    fun setKeyword(keyword: String) {
        this.keyword = keyword
    }
}
