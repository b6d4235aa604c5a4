/*
 * Supplies four tab pages for the personal area and builds a fresh fragment for each index on
 * demand; the title array fixes the page count, so getItem and getPageTitle must keep the same
 * index order.
 */
package com.valrelio.hh.education.adapter

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

import com.valrelio.hh.education.ui.person.MyBuyingFragment
import com.valrelio.hh.education.ui.person.MyCollectFragment
import com.valrelio.hh.education.ui.person.MyFollowFragment
import com.valrelio.hh.education.ui.person.MyMakeFragment

/**
 * 预约课程、已购课程、关注、收藏的分页适配器
 */
class CategoryPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
    /**
     * The order must match the when branches in getItem: appointments, purchased, followed,
     * collected.
     */
    private val tabTitles = arrayOf("预约课程","已购课程","关注","收藏")

    override fun getCount(): Int = tabTitles.size

    /**
     * Each page gets its own empty Bundle, and any index of 3 or more falls through to the
     * collection page.
     */
    override fun getItem(i: Int): Fragment {
        val args = Bundle()
        return when (i) {
            0 -> MyMakeFragment.newInstance(args)
            1 -> MyBuyingFragment.newInstance(args)
            2 -> MyFollowFragment.newInstance(args)
            else -> MyCollectFragment.newInstance(args)
        }
    }

    override fun getPageTitle(position: Int): CharSequence {
        return tabTitles[position]
    }
}
