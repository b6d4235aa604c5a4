/*
 * Provides two coupon tabs, available and history. Each tab is a CouponListFragment whose bundle
 * carries type as position + 1.
 */
package com.valrelio.hh.education.adapter

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import com.valrelio.hh.education.ui.wallet.CouponListFragment

class CouponPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
    private val titles: Array<String>

    init {
        titles = arrayOf("可用优惠券", "历史优惠券")
    }



    override fun getCount() = titles.size

    override fun getPageTitle(position: Int) = titles[position]

    override fun getItem(position: Int): Fragment {
        val bundle = Bundle()
        // Tab 0 sends type 1 and tab 1 sends type 2.
        bundle.putInt("type", position + 1)
        return CouponListFragment.newInstance(bundle)
    }
}
