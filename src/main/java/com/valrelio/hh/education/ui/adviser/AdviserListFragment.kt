/*
 * Shows a pull-to-refresh, paged list of advisers of one type and opens an adviser's detail page
 * when a row is tapped. A refresh resets to page 1, and a load-more asks for the page number the
 * previous response returned. Both go through AdviserViewModel.loadAdviserList, along with the
 * device location. Results arrive through adviserListLiveData, bound in observeData; the loadMore
 * flag, set just before each request, decides whether the rows replace adviserList or extend it,
 * and errors arrive through stringData. The adapter chain is built on the first result and
 * afterwards is only notified.
 */
package com.valrelio.hh.education.ui.adviser

import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.valrelio.hh.education.EduApplication
import com.valrelio.hh.education.R
import com.valrelio.hh.education.adapter.AdviserListAdapter
import com.valrelio.hh.education.base.BasePresenter
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.model.AdviserListEntity
import com.valrelio.hh.education.model.MultiPageEntity
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.wrapper.EmptyWrapper
import com.renvafen.adapter.recyclerview.wrapper.LoadMoreWrapper
import com.renvafen.pullrefresh.listener.PullRefreshCallback
import com.renvafen.utils.DensityUtils
import com.renvafen.utils.Logger
import com.renvafen.utils.ToastUtils
import kotlinx.android.synthetic.main.fragment_adviser_list.*

class AdviserListFragment : MVVMFragment<AdviserViewModel>() {

    companion object {

        /**
         * The args must carry "adviser_type"; initView reads it with Bundle.getInt, which yields 0
         * when the key is absent.
         */
        fun newInstance(args: Bundle): AdviserListFragment {
            val fragment = AdviserListFragment()
            fragment.arguments = args
            return fragment
        }

    }

    // Read from the arguments in initView and passed unchanged to every list request.
    private var adviserType: Int = 0
    private var adapter: AdviserListAdapter? = null
    // The outermost adapter (LoadMoreWrapper around EmptyWrapper around AdviserListAdapter). It
    // stays null until the first result reaches setupList, so the ?. calls on it do nothing before
    // then.
    private var loadMoreAdapter: LoadMoreWrapper? = null
    // Set to false by refreshData and to true by loadNextPage. Because there is one flag, the
    // request started last decides how the next incoming result is treated.
    private var loadMore: Boolean = false
    // The same list instance is handed to AdviserListAdapter, so mutating it and notifying the
    // wrapper is enough to redraw.
    private val adviserList = ArrayList<AdviserListEntity>()
    // The page to request next: 1 after refreshData, otherwise loadMorePage from the last
    // non-empty result.
    private var page: Int = 1

    class ItemSpacingDecoration : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State?) {
            // Puts a 20dp gap above every row, the first included.
            outRect.top = DensityUtils.dp2px(20)
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onEnterAnimationEnd(bundle: Bundle?) {
        super.onEnterAnimationEnd(bundle)
        // Starting the refresh here fires onRefresh, and so refreshData, which means the first
        // load waits until the enter animation has finished.
        pr_layout.autoRefresh()
    }

    override fun initView(bundle: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)
        title_bar.setLeftLayoutClickListener(View.OnClickListener {
            pop()
        })
        // adviserType must be set before any refresh runs, which holds because the refresh is only
        // triggered after the enter animation.
        adviserType = arguments.getInt("adviser_type")
        pr_layout.setPullRefreshListener(object : PullRefreshCallback() {
            override fun onRefresh() {
                super.onRefresh()
                refreshData()
            }
        })
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_adviser_list
    }

    override fun createPresenter(): AdviserViewModel {
        return createViewModel()
    }

    override fun observeData() {
        super.observeData()
        bindCallback(presenter?.adviserListLiveData, object : Callback<MultiPageEntity<AdviserListEntity>> {
            override fun accept(t: MultiPageEntity<AdviserListEntity>) {
                // Cached results can arrive before the network one; only a non-cached result stops
                // the refresh indicator.
                if (!t.isCache) {
                    pr_layout.finishRefresh()
                }
                val dataList = t.list
                // On load-more, an empty or null page marks the end and keeps the existing rows.
                // On refresh, it clears the list so the empty view ("暂无顾问") shows.
                if (dataList == null || dataList.isEmpty()) {
                    if (loadMore) {
                        loadMoreAdapter?.setNoMoreData()
                    } else {
                        adviserList.clear()
                        setupList(adviserList)
                    }
                } else {
                    // For example, if page 1 returns loadMorePage = 2, the next loadNextPage
                    // requests page 2.
                    page = t.loadMorePage
                    if (loadMore) {
                        adviserList.addAll(dataList)
                    } else {
                        adviserList.clear()
                        adviserList.addAll(dataList)
                        // A refresh re-enables loading more after an earlier setNoMoreData.
                        loadMoreAdapter?.setHasMoreData()
                    }
                    setupList(adviserList)
                }
            }
        })
        bindCallback(presenter?.stringData, object : Callback<String> {
            override fun accept(t: String) {
                // The same handler serves both refresh and load-more failures, so it ends the
                // refresh and marks the load-more footer as failed either way.
                pr_layout.finishRefresh()
                loadMoreAdapter?.setLoadMoreFailed()
                ToastUtils.show(context, t)
            }
        })
    }

    protected fun createViewModel(): AdviserViewModel {
        return AdviserViewModel(context)
    }

    private fun refreshData() {
        loadMore = false
        page = 1
        // Falls back to 0.0 when the application instance or its coordinate is null. Longitude is
        // passed before latitude, matching the order of loadAdviserList's parameters.
        val lat = EduApplication.getInstance()?.latitude ?: 0.0
        val lng = EduApplication.getInstance()?.longitude ?: 0.0
        presenter?.loadAdviserList(adviserType, page, lng, lat)
    }

    override fun loadNextPage() {
        super.loadNextPage()
        loadMore = true
        // page already holds the next page number from the last result, so it is sent as is.
        Logger.d("正在加载第: ${page}页数据.........")
        val lat = EduApplication.getInstance()?.latitude ?: 0.0
        val lng = EduApplication.getInstance()?.longitude ?: 0.0
        presenter?.loadAdviserList(adviserType, page, lng, lat)
    }

    private fun setupList(list: ArrayList<AdviserListEntity>) {
        // The first call builds the decoration and the adapter chain once. Later calls only notify
        // the outer wrapper, because adviserList is the list the inner adapter already holds.
        if (adapter == null) {
            adapter = AdviserListAdapter(context, list, R.layout.recycler_item_adviser)
            setLinearLayoutManager(rv_adviser_list, LinearLayoutManager.VERTICAL)
            rv_adviser_list.addItemDecoration(ItemSpacingDecoration())
            //设置空视图
            val emptyWrapper = object : EmptyWrapper(context, adapter!!) {
                override fun onBindEmptyView(emptyView: View) {
                    super.onBindEmptyView(emptyView)
                    val tvEmptyTitle = emptyView.findViewById(R.id.tv_empty_title) as TextView
                    tvEmptyTitle.text = "暂无顾问"
                }
            }
            emptyWrapper.setEmptyView(R.layout.view_loading_data_empty)
            // createLoadMoreWrapper comes from the base fragment; its result is kept so
            // observeData can switch between no-more, has-more and failed states.
            loadMoreAdapter = createLoadMoreWrapper(emptyWrapper, rv_adviser_list)
            rv_adviser_list.adapter = loadMoreAdapter
            adapter?.setOnItemClickListener(object : CommonAdapter.OnItemClickListener {
                override fun onItemClick(view: View?, position: Int) {
                    val advisor = adapter?.getItem(position)
                    val args = Bundle()
                    // Falls back to id 0 when no item is found at the clicked position.
                    args.putInt("adviser_id", advisor?.adviserId ?: 0)
                    start(AdviserDetailFragment.newInstance(args))
                }
            })
        } else {
            loadMoreAdapter?.notifyDataSetChanged()
        }
    }
}
