/*
 * Shows one type of coupon as a paged list that reloads on pull-to-refresh and grows on load-more.
 * The type comes from the fragment arguments, and refreshData and loadNextPage both ask
 * WalletPresenter for a page of it. Results come back through couponPageData, which either
 * replaces or extends couponList depending on the loadingMore flag. Errors come back through
 * stringData. The adapter chain CouponStatusAdapter → EmptyWrapper → LoadMoreWrapper is built on
 * the first result and then only notified, because every layer shares the same couponList.
 */
package com.valrelio.hh.education.ui.wallet

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.valrelio.hh.education.R
import com.valrelio.hh.education.R.id as Ids
import com.valrelio.hh.education.adapter.CouponStatusAdapter
import com.valrelio.hh.education.base.BasePresenter
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.model.CouponListEntity
import com.valrelio.hh.education.model.MultiPageEntity
import com.renvafen.adapter.recyclerview.wrapper.EmptyWrapper
import com.renvafen.adapter.recyclerview.wrapper.LoadMoreWrapper
import com.renvafen.utils.Logger
import com.renvafen.utils.ToastUtils
import com.renvafen.fragmentation.anim.DefaultNoAnimator
import com.renvafen.fragmentation.anim.FragmentAnimator
import com.renvafen.pullrefresh.PullRefreshLayout
import com.renvafen.pullrefresh.listener.PullRefreshCallback

/**
 * 优惠券列表
 */
class CouponListFragment : MVVMFragment<WalletPresenter>() {

    companion object {
        fun newInstance(args: Bundle): CouponListFragment {
            val couponListFragment = CouponListFragment()
            couponListFragment.arguments = args
            return couponListFragment
        }
    }

    /**
     * Read from the "type" argument in initView and sent unchanged with every page request. It is
     * 0 when the argument is absent.
     */
    private var type: Int = 0
    private var couponAdapter: CouponStatusAdapter? = null
    private var loadMoreAdapter: LoadMoreWrapper? = null
    /**
     * Set by loadNextPage and cleared by refreshData. It stays set after a load-more until the
     * next refresh, so the result callback uses it to decide between appending to the list and
     * replacing it.
     */
    private var loadingMore = false
    private val couponList = ArrayList<CouponListEntity>()
    /**
     * The page number for the next request. Refresh resets it to 1, and each non-empty result
     * overwrites it with data.loadMorePage. For example, a refresh asks for page 1, a reply with
     * loadMorePage 2 makes the next load-more ask for page 2, and an empty page leaves it
     * unchanged.
     */
    private var page = 1

    override fun getLayoutId(): Int {
        return R.layout.fragment_coupon_list
    }

    override fun onCreateFragmentAnimator(): FragmentAnimator {
        return DefaultNoAnimator()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        // Starts a refresh once the view is first lazily shown. The list is then loaded through
        // the refresh listener registered in initView.
        requireView().findViewById<PullRefreshLayout>(Ids.pr_layout).autoRefresh()
    }

    override fun initView(savedInstanceState: Bundle?) {
        // The `!!` throws if the fragment was created without arguments. newInstance always sets
        // them.
        type = arguments!!.getInt("type")
        requireView().findViewById<PullRefreshLayout>(Ids.pr_layout)
            .setPullRefreshListener(object : PullRefreshCallback() {
                override fun onRefresh() {
                    super.onRefresh()
                    refreshData()
                }
            })
    }

    override fun observeData() {
        super.observeData()
        bindCallback(presenter?.couponPageData,
            object : Callback<MultiPageEntity<CouponListEntity>> {
                override fun accept(data: MultiPageEntity<CouponListEntity>) {
                    // Only results not marked as cache stop the refresh indicator. A cached page
                    // is displayed, but the spinner keeps running until a non-cached reply
                    // arrives.
                    if (!data.isCache) {
                        requireView().findViewById<PullRefreshLayout>(Ids.pr_layout).finishRefresh()
                    }
                    val newData = data.list
                    if (newData == null || newData.isEmpty()) {
                        // An empty page while loading more means there are no further pages, so
                        // load-more is marked as finished and the shown list is kept. An empty refresh clears
                        // the list so the empty view appears.
                        if (loadingMore) {
                            loadMoreAdapter?.setNoMoreData()
                        } else {
                            couponList.clear()
                            showCoupons(couponList)
                        }
                        return
                    }

                    // Only non-empty pages advance the page number, so an empty reply does not
                    // move paging forward.
                    page = data.loadMorePage
                    if (loadingMore) {
                        couponList.addAll(newData)
                    } else {
                        couponList.clear()
                        couponList.addAll(newData)
                        // A refresh enables load-more again, since an earlier empty page may have
                        // finished it.
                        loadMoreAdapter?.setHasMoreData()
                    }

                    showCoupons(couponList)
                }
            })

        bindCallback(presenter?.stringData, object : Callback<String> {
            override fun accept(data: String) {
                requireView().findViewById<PullRefreshLayout>(Ids.pr_layout).finishRefresh()
                // On any error, the refresh indicator and the load-more footer are both reset,
                // whichever request actually failed.
                loadMoreAdapter?.setLoadMoreFailed()
                ToastUtils.show(context, data)
            }
        })
    }

    private fun refreshData() {
        // Clearing the flag makes the next result replace couponList instead of being appended to
        // it.
        loadingMore = false
        page = 1
        presenter?.loadCouponList(type, page)
    }

    override fun loadNextPage() {
        super.loadNextPage()
        loadingMore = true
        Logger.d("正在加载第: ${page}页数据.........")
        presenter?.loadCouponList(type, page)
    }

    override fun createPresenter(): WalletPresenter {
        return WalletPresenter(context)
    }

    /**
     * The first call creates the adapter around the list it is given. Every call passes
     * couponList, so later calls only need to notify the outer wrapper after couponList has been
     * changed in place.
     */
    private fun showCoupons(data: ArrayList<CouponListEntity>) {
        if (couponAdapter == null) {
            couponAdapter = CouponStatusAdapter(context, data,
                R.layout.recycler_item_my_coupon)
            requireView().findViewById<RecyclerView>(Ids.rv_coupon_list)
                    .layoutManager = LinearLayoutManager(context)
            val emptyWrapper = object : EmptyWrapper(context, couponAdapter) {
                override fun onBindEmptyView(emptyView: View) {
                    super.onBindEmptyView(emptyView)
                    val tvTitle = emptyView.findViewById<TextView>(R.id.tv_empty_title)
                    tvTitle.text = "暂无优惠券"
                }
             }
            emptyWrapper.setEmptyView(R.layout.view_loading_data_empty)
            // The load-more wrapper goes outermost so its footer sits around both the items and
            // the empty view. It is kept in a field so the callbacks can set its no-more, has-more
            // and failed states.
            loadMoreAdapter = createLoadMoreWrapper(emptyWrapper,
                requireView().findViewById<RecyclerView>(Ids.rv_coupon_list))
            requireView().findViewById<RecyclerView>(Ids.rv_coupon_list)
                    .adapter = loadMoreAdapter
        } else {
            loadMoreAdapter?.notifyDataSetChanged()
        }
    }
}
