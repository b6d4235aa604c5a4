/*
 * Home tab page that lists advisers below a header holding banners and menus, with
 * pull-to-refresh. On lazy init it builds the list once and asks AdviserViewModel for banners,
 * menus and the first adviser page. Banner and menu results go to the AdviserHeader adapter, while
 * adviser results replace adviserList and re-render. Coordinates come from UpLocationEvent posts
 * on RxBus and are sent with every adviser request. Tapping an adviser posts a StartBrotherEvent
 * carrying an AdviserDetailFragment for that adviser's id.
 */
package com.valrelio.hh.education.ui.home

import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import com.valrelio.hh.education.R
import com.valrelio.hh.education.adapter.AdviserHeader
import com.valrelio.hh.education.base.BaseObserver
import com.valrelio.hh.education.base.BasePresenter
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.base.RxBus
import com.valrelio.hh.education.model.AdviserListEntity
import com.valrelio.hh.education.model.AdviserMenuEntity
import com.valrelio.hh.education.model.HomeBannerEntity
import com.valrelio.hh.education.model.MultiPageEntity
import com.valrelio.hh.education.model.event.StartBrotherEvent
import com.valrelio.hh.education.model.event.UpLocationEvent
import com.valrelio.hh.education.ui.adviser.AdviserDetailFragment
import com.valrelio.hh.education.ui.adviser.AdviserViewModel
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.utils.UIUtils
import com.renvafen.adapter.recyclerview.wrapper.HeaderWrapper
import com.renvafen.utils.DensityUtils
import com.renvafen.utils.ToastUtils
import com.renvafen.pullrefresh.PullRefreshLayout
import com.renvafen.pullrefresh.listener.PullRefreshCallback

/**
 * 顾问
 */
class AdviserFragment : MVVMFragment<AdviserViewModel>() {

    /**
     * Pairs with registerEvents: removing the location subscription stops later events from
     * updating this fragment.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        RxBus.getInstance().removeSubscriptions(this)
    }
    
    /**
     * Builds the fragment with an empty argument Bundle; nothing in this class reads the
     * arguments.
     */
    companion object Factory {
        fun newInstance(): AdviserFragment {
            val args = Bundle()
            val fragment = AdviserFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private val adviserList = arrayListOf<AdviserListEntity>()
    private var adapter: AdviserHeader? = null
    private var headerAdapter: HeaderWrapper? = null
    /**
     * Sets up the RecyclerView once: the AdviserHeader adapter is wrapped in a HeaderWrapper that
     * also carries the inflated header_adviser view, and the RecyclerView gets the wrapper. Later
     * calls notify only the wrapper, since that is the adapter the RecyclerView observes.
     */
    private fun renderAdviserList(list: ArrayList<AdviserListEntity>) {
        if (adapter == null) {
            adapter = AdviserHeader(context, list, R.layout.recycler_item_adviser)
            setLinearLayoutManager(requireView().findViewById(R.id.rv_adviser_list), RecyclerView.VERTICAL)
            requireView().findViewById<RecyclerView>(R.id.rv_adviser_list).addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State?) {
                    // Every item view whose layout width is not exactly 2 gets 20dp of space below
                    // it; views with width 2 get no bottom offset.
                    if (view.layoutParams.width != 2) {
                        outRect.bottom = DensityUtils.dp2px(20)
                    }
                }
            })
            headerAdapter = HeaderWrapper(context, adapter)
            val header = UIUtils.inflate(context, R.layout.header_adviser)
            adapter?.initViews(header)
            headerAdapter?.addHeaderView(header)
            requireView().findViewById<RecyclerView>(R.id.rv_adviser_list).adapter = headerAdapter
            adapter?.setOnItemClickListener(object : CommonAdapter.OnItemClickListener {
                override fun onItemClick(itemView: View?, pos: Int) {
                    // pos - 1 adviser header
                    val adviser = adapter?.getItem(pos - 1)
                    val args = Bundle()
                    // A missing adviser sends id 0 rather than failing. The detail fragment is not
                    // pushed here; whoever handles StartBrotherEvent opens it.
                    args.putInt("adviser_id", adviser?.adviserId ?: 0)
                    RxBus.getInstance().post(StartBrotherEvent(AdviserDetailFragment.newInstance(args)))
                }

            })
        } else {
            headerAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Renders the empty list first so the adapter exists before the banner, menu and list requests
     * go out. setBanners and setMenus are called through adapter?. and would do nothing while it
     * is null.
     */
    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        renderAdviserList(adviserList)
        presenter?.loadBanner()
        presenter?.loadMenu()
        // Sends 0.0 for both coordinates if no UpLocationEvent has arrived yet.
        presenter?.loadAdviserList(0, 1, longitude, latitude)
    }

    override fun initView(savedInstanceState: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)
        requireView().findViewById<PullRefreshLayout>(R.id.pr_layout).setPullRefreshListener(object : PullRefreshCallback() {
            override fun onRefresh() {
                super.onRefresh()
                this@AdviserFragment.onRefresh()
            }
        })
    }

    override fun createPresenter(): AdviserViewModel = newPresenter()

    override fun observeData() {
        super.observeData()
        bindCallback(presenter?.bannerLiveData,
                object : Callback<ArrayList<HomeBannerEntity>> {
                    override fun accept(t: ArrayList<HomeBannerEntity>?) {
                        adapter?.setBanners(t)
                    }

                })
        bindCallback(presenter?.menuLiveData,
                object : Callback<ArrayList<AdviserMenuEntity>> {
                    override fun accept(t: ArrayList<AdviserMenuEntity>) {
                        adapter?.setMenus(t)
                    }
                })
        bindCallback(presenter?.adviserListLiveData,
                object : Callback<MultiPageEntity<AdviserListEntity>> {
                    override fun accept(t: MultiPageEntity<AdviserListEntity>) {
                        // A cached result updates the list but leaves the refresh spinner running.
                        // Only a non-cached result, or a stringData message, finishes it.
                        if (!t.isCache) {
                            requireView().findViewById<PullRefreshLayout>(R.id.pr_layout).finishRefresh()
                        }
                        // A result with a null or empty list still clears the previous advisers,
                        // leaving only the header.
                        adviserList.clear()
                        val list = t.list
                        if (!list.isNullOrEmpty()) {
                            adviserList.addAll(list)
                        }
                        renderAdviserList(adviserList)
                    }
                })
        bindCallback(presenter?.stringData,
                object : Callback<String> {
                    override fun accept(t: String) {
                        requireView().findViewById<PullRefreshLayout>(R.id.pr_layout).finishRefresh()
                        ToastUtils.show(context, t)
                    }
                })
    }

    /**
     * Pull-to-refresh reloads only the adviser list with the last stored coordinates; banners and
     * menus are not requested again.
     */
    private fun onRefresh() {
        presenter?.loadAdviserList(0, 1, longitude, latitude)
    }

    protected fun newPresenter(): AdviserViewModel = AdviserViewModel(context)

    override fun getLayoutId(): Int = R.layout.fragment_adviser

    /**
     * Only UpLocationEvent updates these two values, and a null event resets both to 0.0.
     */
    private var longitude = 0.0
    private var latitude = 0.0
    override fun registerEvents() {
        super.registerEvents()
        RxBus.getInstance()
                .addSubscription(this,
                        RxBus.getInstance().toObservable(UpLocationEvent::class.java)
                                .subscribeWith(object : BaseObserver<UpLocationEvent>() {
                                    override fun consume(event: UpLocationEvent?) {
                                        longitude = event?.longitude ?: 0.0
                                        latitude = event?.latitude ?: 0.0
                                    }
                                }))
    }
}
