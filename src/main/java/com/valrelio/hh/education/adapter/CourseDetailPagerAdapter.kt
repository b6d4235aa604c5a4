/*
 * Supplies three fixed tabs for a course's detail: the profile texts, the videos and the replies.
 * Each fragment is built from the CourseDetailEntity passed to setDetail. getItem reads detail
 * only when a page is created. Pages made before setDetail therefore get null texts and course id
 * 0.
 */
package com.valrelio.hh.education.adapter

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import com.valrelio.hh.education.model.CourseDetailEntity
import com.valrelio.hh.education.ui.institute.CourseProfileFragment
import com.valrelio.hh.education.ui.institute.CourseReplyFragment
import com.valrelio.hh.education.ui.institute.CourseVideoFragment

class CourseDetailPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
    private val titles = arrayOf("详情简介", "视频回顾", "用户评价")
    private var detail: CourseDetailEntity? = null

    override fun getCount() = titles.size

    /**
     * Position 0 passes the three introduction strings. Position 1 and every later position pass
     * only subjectId, as course_id, to the video or reply fragment.
     */
    override fun getItem(position: Int): Fragment {
        val bundle = Bundle()
        when (position) {
            0 -> {
                bundle.putString("course_introduce", detail?.introduce)
                bundle.putString("lecturer_introduce", detail?.lecturerIntroduce)
                bundle.putString("for_people", detail?.suitableFor)
                return CourseProfileFragment.newInstance(bundle)
            }
            1 -> {
                bundle.putInt("course_id", detail?.subjectId ?: 0)
                return CourseVideoFragment.newInstance(bundle)
            }
            else -> {
                bundle.putInt("course_id", detail?.subjectId ?: 0)
                return CourseReplyFragment.newInstance(bundle)
            }
        }
    }

    override fun getPageTitle(position: Int) = titles[position]

    fun setDetail(detail: CourseDetailEntity?) {
        this.detail = detail
    }

}
