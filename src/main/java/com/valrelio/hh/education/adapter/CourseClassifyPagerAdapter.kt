/*
 * Pages come from the public classifies list. Each page is a CourseListFragment given the shared
 * classifyId plus that entry's own classifyId as small_classify_id.
 */
package com.valrelio.hh.education.adapter

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import com.valrelio.hh.education.model.CourseClassifyEntity
import com.valrelio.hh.education.ui.institute.CourseListFragment

/**
 * 选择课程分类后，对应的课程列表
 */
class CourseClassifyPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
    val classifies = ArrayList<CourseClassifyEntity>()
    private var classifyId = 0

    fun setClassifyId(classifyId: Int) {
        this.classifyId = classifyId
    }

    override fun getCount() = classifies.size

    override fun getPageTitle(position: Int) = classifies[position].title ?: "分类"

    override fun getItem(position: Int): Fragment {
        val bundle = Bundle()
        bundle.putInt("classify_id", classifyId)
        bundle.putInt("small_classify_id", classifies[position].classifyId)
        return CourseListFragment.newInstance(bundle)
    }



    /**
     * POSITION_NONE makes the pager drop every page on notifyDataSetChanged. After classifies or
     * classifyId change, all pages are rebuilt through getItem.
     */
    override fun getItemPosition(`object`: Any?): Int = POSITION_NONE

}
