/*
 * Adds a header to the adviser list adapter with a banner pager, a three-column menu grid and a
 * "more" link. initViews must run first: it finds the pager and grid and registers this class as
 * the click listener of the "more" link. setBanners and setMenus build their adapters and attach
 * them on the first call, and later calls only swap the data and ask for a refresh. Taps on menu
 * items and on the "more" link post a StartBrotherEvent through RxBus with the fragment to open,
 * passing an "adviser_type" int in a Bundle.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout

import com.valrelio.hh.education.R
import com.valrelio.hh.education.base.RxBus
import com.valrelio.hh.education.model.AdviserListEntity
import com.valrelio.hh.education.model.AdviserMenuEntity
import com.valrelio.hh.education.model.HomeBannerEntity
import com.valrelio.hh.education.model.event.StartBrotherEvent
import com.valrelio.hh.education.ui.adviser.AdviserListFragment
import com.valrelio.hh.education.ui.institute.CourseQualityFragment
import com.valrelio.hh.education.widget.SpeedScroller
import com.renvafen.adapter.recyclerview.CommonAdapter

class AdviserHeader(context: Context, data: ArrayList<AdviserListEntity>, layoutId: Int) : AdviserListAdapter(context, data, layoutId), View.OnClickListener {

    /**
     * Set by initViews; the render methods reach it through safe calls, so it must be found before
     * the first setBanners or setMenus, since adapters are attached only once.
     */
    private var bannerPager: ViewPager? = null

    private var menuList: RecyclerView? = null

    /**
     * Null until the first renderBanners call, which decides between building the adapter and only
     * refreshing it.
     */
    private var bannerAdapter: BannerAdapter? = null

    private var menuAdapter: AdviserMenuAdapter? = null

    // The list menuAdapter shows; setMenus refills it in place.
    private val menus = ArrayList<AdviserMenuEntity>()

    // Swaps the ViewPager's private mScroller for a custom one through reflection
    private fun replaceViewPagerScroller() {
        try {
            // If the field lookup or assignment throws, the exception is caught and printed, and
            // the pager keeps its own scroller.
            val f = ViewPager::class.java.getDeclaredField("mScroller")
            f.isAccessible = true
            val scroller = SpeedScroller(this.mContext)
            f.set(bannerPager, scroller)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun renderBanners(list: ArrayList<HomeBannerEntity>) {
        // On the first call the scroller is swapped, the adapter is built and given the banners,
        // and only then is it set on the pager; later calls refill the same adapter and notify it.
        if (null == bannerAdapter) {
            replaceViewPagerScroller()
            bannerAdapter = BannerAdapter(mContext, bannerPager)
            bannerAdapter?.setBanners(list)
            bannerPager?.adapter = bannerAdapter
        } else {
            bannerAdapter?.setBanners(list)
            bannerAdapter?.notifyDataSetChanged()
        }
    }

    private fun renderMenu(list: ArrayList<AdviserMenuEntity>) {
        if (null == menuAdapter) {
            // The list passed here is the menus field, the same instance setMenus refills later,
            // so the adapter sees new items without being rebuilt.
            menuAdapter = AdviserMenuAdapter(mContext, list, R.layout.recycler_item_adviser_menu)
            // Three columns: for example five menu items lay out as a row of three and a row of
            // two.
            val manager = GridLayoutManager(mContext, 3)
            menuList?.layoutManager = manager
            menuList?.adapter = menuAdapter
            // Menu items 0..3 open the adviser list of type position + 1, item 4 opens course quality
            menuAdapter?.setOnItemClickListener(CommonAdapter.OnItemClickListener { _, position ->
                if (position in 0..3) {
                    val bundle = Bundle()
                    // For example the third item (position 2) posts adviser_type 3; positions
                    // above 4 post nothing.
                    bundle.putInt("adviser_type", position + 1)
                    RxBus.getInstance().post(StartBrotherEvent(AdviserListFragment.newInstance(bundle)))
                } else if(position == 4) {
                    RxBus.getInstance().post(StartBrotherEvent(CourseQualityFragment()))
                }
            })
        } else {
            // The adapter already holds the refilled list, so only a refresh is requested.
            menuAdapter?.notifyDataSetChanged()
        }
    }

    override fun onClick(v: View) {
        when(v.id) {
            R.id.ll_adviser_more -> {
                val bundle = Bundle()
                // Type 0 is used only by the "more" link, apart from the types 1 to 4 sent by the
                // menu grid.
                bundle.putInt("adviser_type", 0)
                RxBus.getInstance().post(StartBrotherEvent(AdviserListFragment.newInstance(bundle)))
            }
        }
    }

    fun initViews(headerView: View) {
        bannerPager = headerView.findViewById(R.id.vp_adviser_loop) as ViewPager
        menuList = headerView.findViewById(R.id.rv_menu_list) as RecyclerView
        (headerView.findViewById(R.id.ll_adviser_more) as LinearLayout).setOnClickListener(this)
    }

    fun setBanners(list: ArrayList<HomeBannerEntity>?) {
        // A null list is ignored and the banners already shown stay as they are.
        list?.let { renderBanners(it) }
    }

    fun setMenus(data: ArrayList<AdviserMenuEntity>) {
        // Clearing and refilling keeps the one list instance the menu adapter was built with.
        menus.clear()
        menus.addAll(data)
        renderMenu(menus)
    }

}
