/*
 * Shows a paged, pull-to-refresh list of purchased courses supplied by the presenter. A refresh
 * loads page 1 and replaces the list, while loadNextPage requests the page number last returned by
 * the presenter and appends. The loadingMore flag, set by whichever load started last, tells the
 * shared result callback whether to append or replace. It also decides whether an empty result
 * means no more data or an empty list. The adapter chain (list adapter inside an empty-view
 * wrapper inside a load-more wrapper) is built on the first result and afterwards only notified,
 * since it holds buyingList itself.
 */
package com.valrelio.hh.education.ui.person

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.TextView
import com.valrelio.hh.education.R
import com.valrelio.hh.education.adapter.BuyingListAdapter
import com.valrelio.hh.education.base.BasePresenter
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.model.BuyingListEntity
import com.valrelio.hh.education.ui.institute.CourseDetailFragment
import com.valrelio.hh.education.widget.DividerItemDecoration
import com.renvafen.adapter.recyclerview.wrapper.EmptyWrapper
import com.renvafen.adapter.recyclerview.wrapper.LoadMoreWrapper
import com.renvafen.utils.Logger
import com.renvafen.utils.ToastUtils
import com.renvafen.fragmentation.BaseFragment
import com.renvafen.fragmentation.anim.DefaultNoAnimator
import com.renvafen.fragmentation.anim.FragmentAnimator
import com.renvafen.pullrefresh.listener.PullRefreshCallback
import kotlinx.android.synthetic.main.fragment_my_buying.*

class MyBuyingFragment : MVVMFragment<PersonPresenter>() {

    private var adapter: BuyingListAdapter? = null
    private var wrapperAdapter: LoadMoreWrapper? = null
    // True while the latest request is a next-page load, and decides how its result is merged.
    private var loadingMore = false
    private val buyingList = ArrayList<BuyingListEntity>()
    // Page to request next. It is reset to 1 on refresh and replaced by each non-empty result's
    // loadMorePage.
    private var currentPage = 1

    override fun getLayoutId(): Int = R.layout.fragment_my_buying

    override fun createPresenter(): PersonPresenter = newPresenter()

    override fun initView(bundle: Bundle?) {

        pr_layout.setPullRefreshListener(object : PullRefreshCallback() {
            override fun onRefresh() {
                super.onRefresh()
                loadFirstPage()
            }
        })
    }

    override fun observeData() {
        super.observeData()

        bindCallback(presenter?.getBuyingListData()) {
            // Only non-cache results end the refresh, so a cached result shown first leaves the
            // refresh running until fresh data arrives.
            if (!it.isCache) {
                pr_layout.finishRefresh()
            }

            // An empty page while loading more keeps the list and tells the wrapper
            // there is no more data. An empty first page clears the list so the empty view shows.
            if (it?.list.isNullOrEmpty()) {
                if (loadingMore) {
                    wrapperAdapter?.setNoMoreData()
                } else {
                    buyingList.clear()
                    updateList(buyingList)
                }
            } else {
                // The next page number comes from the result. loadNextPage requests currentPage as it
                // stands and never increments it.
                currentPage = it.loadMorePage
                if (loadingMore) {
                    // The list is non-null here because the null-or-empty case took the other
                    // branch.
                    buyingList.addAll(it.list!!)
                } else {
                    buyingList.clear()
                    buyingList.addAll(it.list!!)
                    // A fresh first page re-enables load-more after an earlier setNoMoreData.
                    wrapperAdapter?.setHasMoreData()
                }
                updateList(buyingList)
            }
        }

        // Any error ends the refresh and marks load-more as failed, whether a first-page or a
        // next-page load was running.
        bindCallback(presenter?.stringData) {
            pr_layout.finishRefresh()
            wrapperAdapter?.setLoadMoreFailed()
            ToastUtils.show(context, it)
        }
    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        // Starts loading through the refresh layout when the fragment is first lazily initialised.
        pr_layout.autoRefresh()
    }

    override fun onCreateFragmentAnimator(): FragmentAnimator {
        return DefaultNoAnimator()
    }

    // Resets paging state before the request, so its result replaces rather than appends.
    private fun loadFirstPage() {
        loadingMore = false
        currentPage = 1
        presenter?.loadBuyingList(currentPage)
    }

    override fun loadNextPage() {
        super.loadNextPage()
        loadingMore = true
        Logger.d("正在加载第: ${currentPage}页数据.........")
        presenter?.loadBuyingList(currentPage)
    }

    private fun updateList(mList: ArrayList<BuyingListEntity>) {
        if (adapter == null) {
            // The adapter keeps this same buyingList instance, so later updates only need to
            // notify the outer wrapper.
            adapter = BuyingListAdapter(context, mList, R.layout.recycler_item_my_buying)
            setLinearLayoutManager(rv_my_buying, LinearLayoutManager.VERTICAL)
            rv_my_buying.addItemDecoration(DividerItemDecoration(
                mActivity, 0, 1, mActivity.resources.getColor(R.color.line_color)))
            val empty = object : EmptyWrapper(context, adapter) {
                override fun onBindEmptyView(emptyView: View) {
                    super.onBindEmptyView(emptyView)
                    emptyView.findViewById<TextView>(R.id.tv_empty_title).text = "暂无购买课程"
                }
            }
            empty.setEmptyView(R.layout.view_loading_data_empty)
            wrapperAdapter = createLoadMoreWrapper(empty, rv_my_buying)
            rv_my_buying.adapter = wrapperAdapter

            // Opens course detail through the parent fragment, and the cast throws unless that
            // parent is a BaseFragment.
            adapter?.setOnItemClickListener { view, position ->
                val entity = adapter?.getItem(position)
                val args = Bundle()
                // A missing entity falls back to course id 0.
                args.putInt("course_id", entity?.subjectId ?: 0)
                (parentFragment as BaseFragment).start(CourseDetailFragment.newInstance(args))
            }
        } else {
            wrapperAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * 生成
     * @return Presenter
     */
    protected fun newPresenter(): PersonPresenter = PersonPresenter(context)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * Attaches the given arguments, which this fragment itself never reads.
         */
        fun newInstance(args: Bundle): MyBuyingFragment {
            val fragment = MyBuyingFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
