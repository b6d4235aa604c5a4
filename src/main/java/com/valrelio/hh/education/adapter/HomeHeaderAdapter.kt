/*
 * Extends the institute list adapter with the home header: a looping banner pager with a dot
 * indicator, a four-column category menu and a notice marquee. bindHeader must run first to
 * capture the header views. After that, setBanners, setMenus and setNotice build each sub-adapter
 * on its first data and only refresh it on later calls. startAutoScroll and stopAutoScroll drive
 * the banner loop and the marquee together. Taps on banners, menu items, notices, search and the
 * more link are turned into StartBrotherEvents posted on RxBus.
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
import com.valrelio.hh.education.model.HomeBannerEntity
import com.valrelio.hh.education.model.HomeMenuEntity
import com.valrelio.hh.education.model.InstituteListEntity
import com.valrelio.hh.education.model.NoticeListEntity
import com.valrelio.hh.education.model.event.StartBrotherEvent
import com.valrelio.hh.education.ui.institute.CourseClassifyFragment
import com.valrelio.hh.education.ui.institute.CourseSearchFragment
import com.valrelio.hh.education.ui.institute.InstituteListFragment
import com.valrelio.hh.education.ui.message.NoticeListFragment
import com.valrelio.hh.education.widget.CarouselViewPager
import com.valrelio.hh.education.widget.IndicatorDotView
import com.valrelio.hh.education.widget.SpeedScroller
import com.valrelio.hh.education.widget.marqueelayout.MarqueeLayout
import com.renvafen.adapter.recyclerview.CommonAdapter.OnItemClickListener
import com.renvafen.utils.Logger

/**
 * 首页头部适配器
 */
class HomeHeaderAdapter(
    context: Context,
    data: ArrayList<InstituteListEntity>,
    layoutId: Int
) : InstituteListAdapter(context, data, layoutId), View.OnClickListener {

    // ★ View 引用（bindHeader 时赋值）
    private var bannerPager:  CarouselViewPager? = null
    private var dotIndicator: IndicatorDotView?  = null
    private var menuList:     RecyclerView?       = null
    private var noticeMarquee: MarqueeLayout?     = null

    // ★ 内部子 Adapter
    private var bannerAdapter: BannerAdapter?           = null
    private var menuAdapter:   MenuAdapter?             = null
    private var noticeAdapter: NoticeMarqueeAdapter?    = null

    /**
     * The same list instances are handed to the menu and notice adapters on first show, so later
     * set calls refill them in place.
     */
    private val menus = mutableListOf<HomeMenuEntity>()
    private val notices = mutableListOf<NoticeListEntity>()

    // ────────────────────────────────────────
    // 公开 API
    // ────────────────────────────────────────

    /** 绑定 headerView */
    fun bindHeader(headerView: View) {
        // If this is skipped, the set calls still create sub-adapters but find no views to attach
        // them to.
        bannerPager   = headerView.findViewById(R.id.vp_index_loop)
        dotIndicator  = headerView.findViewById(R.id.ll_dot_group)
        menuList      = headerView.findViewById(R.id.rv_home_menu)
        noticeMarquee = headerView.findViewById(R.id.rv_marquee_notice)

        headerView.findViewById<LinearLayout>(R.id.ll_home_search).setOnClickListener(this)
        headerView.findViewById<LinearLayout>(R.id.ll_institute_more).setOnClickListener(this)
    }

    fun setBanners(list: ArrayList<HomeBannerEntity>?) {
        // A null list is ignored and the banners already shown stay.
        list?.let { showBanners(it) }
    }

    fun setMenus(list: List<HomeMenuEntity>?) {
        // Null or empty input leaves menus empty, and the empty grid is still shown.
        menus.clear()
        list?.takeIf { it.isNotEmpty() }?.let { menus.addAll(it) }
        // The cast holds because mutableListOf creates an ArrayList on the JVM.
        showMenu(menus as ArrayList<HomeMenuEntity>)
    }

    fun setNotice(data: NoticeListEntity) {
        // Only one notice is kept, so each call replaces the previous one.
        notices.clear()
        notices.add(data)
        showNotice(notices as ArrayList<NoticeListEntity>)
    }

    /** 启动广告 + 公告轮播 */
    fun startAutoScroll() {
        startBannerLoop()
        noticeMarquee?.start()
    }

    /** 停止轮播 */
    fun stopAutoScroll() {
        stopBannerLoop()
        noticeMarquee?.stop()
    }

    // ────────────────────────────────────────
    // 私有渲染方法
    // ────────────────────────────────────────

    private fun showBanners(list: ArrayList<HomeBannerEntity>) {
        // The first call wires the pager once; later calls only swap the list into the existing
        // adapter and notify.
        if (bannerAdapter == null) {
            // Runs only on the first call, before any adapter is attached to the pager.
            replaceScroller()
            bannerAdapter = BannerAdapter(mContext, bannerPager).also { it.setBanners(list) }
            bannerPager?.setAdapter(bannerAdapter)
            bannerPager?.setOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    // Looping positions map back to a dot: with 3 banners, page 5 selects dot 2.
                    val pos = position % (bannerAdapter?.realCount ?: 1)
                    dotIndicator?.setSelectPosition(pos)
                }
            })
        } else {
            bannerAdapter!!.setBanners(list)
            bannerAdapter!!.notifyDataSetChanged()
        }
        // Every call resets the dots to the current banner count with the first dot selected.
        dotIndicator?.updateDots(bannerAdapter?.realCount ?: 1, 0)
    }

    private fun showMenu(list: ArrayList<HomeMenuEntity>) {
        // The adapter holds menus itself, so a refresh needs only notifyDataSetChanged.
        if (menuAdapter == null) {
            menuAdapter = MenuAdapter(mContext, list, R.layout.recycler_item_home_menu)
            // A span count of 4 lays the menu items out four per row.
            menuList?.layoutManager = GridLayoutManager(mContext, 4)
            menuList?.adapter = menuAdapter
            menuAdapter!!.setOnItemClickListener(object : OnItemClickListener {
                override fun onItemClick(view: View, i: Int) {
                    val item = menuAdapter?.getItem(i)
                    // A missing item sends class id 0.
                    val args = Bundle().apply { putInt("class_id", item?.classId ?: 0) }
                    RxBus.getInstance().post(StartBrotherEvent(
                        CourseClassifyFragment.newInstance(args)
                    ))
                }
            })
        } else {
            menuAdapter!!.notifyDataSetChanged()
        }
    }

    private fun showNotice(list: ArrayList<NoticeListEntity>) {
        if (noticeAdapter == null) {
            noticeAdapter = NoticeMarqueeAdapter(
                mContext, list, R.layout.list_item_home_notice_marquee
            )
            noticeAdapter!!.padToMultiple(1)
            noticeMarquee?.setAdapter(noticeAdapter)
            // The marquee starts as soon as it has an adapter and again on each refresh, apart
            // from startAutoScroll.
            noticeMarquee?.start()
            // Any notice tap opens the full notice list rather than the notice that was tapped.
            noticeAdapter!!.setOnItemClickListener { _, _ ->
                RxBus.getInstance().post(StartBrotherEvent(NoticeListFragment()))
            }
        } else {
            noticeAdapter!!.padToMultiple(1)
            noticeAdapter!!.notifyDataSetChanged()
            noticeMarquee?.start()
        }
    }

    // ────────────────────────────────────────
    // 轮播控制
    // ────────────────────────────────────────

    private fun startBannerLoop() {
        if (bannerPager != null) {
            // Lifecycle code 0 is used to start the loop and 1 to stop it; both calls are skipped
            // while bindHeader has not set the pager.
            bannerPager?.setLifeCycle(0)
            Logger.i("开启广告轮播.................")
        }
    }

    private fun stopBannerLoop() {
        if (bannerPager != null) {
            bannerPager?.setLifeCycle(1)
            Logger.i("停止广告轮播.................")
        }
    }

    // 反射替换 ViewPager 内部的 Scroller
    private fun replaceScroller() {
        try {
            // Reflection reaches ViewPager's private mScroller field to install a SpeedScroller.
            // Any exception, such as a missing field or a null pager, is printed, and the pager
            // keeps its default scroller.
            val field = ViewPager::class.java.getDeclaredField("mScroller")
            field.isAccessible = true
            field.set(bannerPager, SpeedScroller(mContext))
        } catch (e: Exception) { e.printStackTrace() }
    }

    // ────────────────────────────────────────
    // 点击事件
    // ────────────────────────────────────────

    override fun onClick(v: View) {
        // Only the two views registered in bindHeader get this listener; any other id is ignored.
        when (v.id) {
            R.id.ll_home_search -> RxBus.getInstance().post(
                StartBrotherEvent(CourseSearchFragment())
            )
            R.id.ll_institute_more -> RxBus.getInstance().post(
                StartBrotherEvent(InstituteListFragment())
            )
        }
    }
}
