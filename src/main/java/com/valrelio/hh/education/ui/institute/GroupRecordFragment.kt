/*
 * Shows a paged list of group-buy records for one course, with pull-to-refresh for the first page
 * and a load-more footer for later pages. initView reads the course id and installs the refresh
 * listener, and onEnterAnimationEnd starts an automatic refresh. Both refresh and loadNextPage ask
 * the view model for 15 records at the current page. The callbacks in observeData use the shared
 * loadingMore flag to replace or extend recordList before showRecords redraws it. Errors arrive as
 * strings that end the refresh, mark the footer failed and show a toast.
 */
package com.valrelio.hh.education.ui.institute

import android.os.Bundle
import com.valrelio.hh.education.R
import com.valrelio.hh.education.adapter.GroupRecordAdapter
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.model.GroupRecordEntity
import com.valrelio.hh.education.model.MultiPageEntity
import com.valrelio.hh.education.widget.DividerItemDecoration
import com.renvafen.adapter.recyclerview.wrapper.LoadMoreWrapper
import com.renvafen.pullrefresh.listener.PullRefreshCallback
import com.renvafen.utils.Logger
import com.renvafen.utils.ToastUtils
import kotlinx.android.synthetic.main.fragment_group_record.*

class GroupRecordFragment : MVVMFragment<InstituteViewModel>() {

    // Read from the "course_id" argument in initView, and stays 0 when that key is absent.
    private var courseId = 0
    private var adapter: GroupRecordAdapter? = null
    private var loadMoreAdapter: LoadMoreWrapper? = null
    // True while a next-page request is pending, so observeData knows to append a result and to
    // read an empty result as the end of the data.
    private var loadingMore = false
    private val recordList = ArrayList<GroupRecordEntity>()
    // Page to request next: reset to 1 on refresh and replaced by each non-empty response's
    // loadMorePage. For example, a first page answered with loadMorePage 2 makes the next scroll
    // request page 2.
    private var page = 1

    companion object {
        fun newInstance(args: Bundle): GroupRecordFragment {
            val fragment = GroupRecordFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_group_record

    override fun createPresenter(): InstituteViewModel = InstituteViewModel(context)

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        pr_layout.autoRefresh()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun initView(state: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)
        title_bar.setLeftLayoutClickListener {
            pop()
        }

        courseId = arguments.getInt("course_id", courseId)
        pr_layout.setPullRefreshListener(object : PullRefreshCallback() {
            override fun onRefresh() {
                super.onRefresh()
                loadFirstPage()
            }
        })
    }

    override fun observeData() {
        super.observeData()

        bindCallback(presenter?.groupRecordListHolder, Callback<MultiPageEntity<GroupRecordEntity>> {
            // Cached results skip finishing the refresh, so the spinner keeps running until a
            // non-cached result or an error ends it.
            if (!it.isCache) {
                pr_layout.finishRefresh()
            }

            val list = it.list
            if (list != null && list.isNotEmpty()) {
                page = it.loadMorePage
                if (loadingMore) {
                    recordList.addAll(list)
                } else {
                    recordList.clear()
                    recordList.addAll(list)
                    // A fresh first page re-enables the footer, which an earlier load may have set
                    // to no-more-data.
                    loadMoreAdapter?.setHasMoreData()
                }
                showRecords(recordList)
            } else {
                // An empty page while scrolling ends paging, while an empty first page clears the
                // old rows so an empty list is shown.
                if (loadingMore) {
                    loadMoreAdapter?.setNoMoreData()
                } else {
                    recordList.clear()
                    showRecords(recordList)
                }
            }
        })

        bindCallback(presenter?.stringData, Callback<String> {
            pr_layout.finishRefresh()
            loadMoreAdapter?.setLoadMoreFailed()
            ToastUtils.show(context, it)
        })
    }

    private fun loadFirstPage() {
        loadingMore = false
        page = 1
        presenter?.loadGroupBuyRecords(courseId, 15, page)
    }

    override fun loadNextPage() {
        super.loadNextPage()
        loadingMore = true
        Logger.d("正在加载第: ${page}页数据.........")
        presenter?.loadGroupBuyRecords(courseId, 15, page)
    }

    private fun showRecords(recordList: ArrayList<GroupRecordEntity>) {
        // The adapter and load-more wrapper are built once, around the same recordList instance
        // that observeData mutates, so later calls only notify the wrapper.
        if (adapter == null) {
            adapter = GroupRecordAdapter(context, recordList, R.layout.recycler_item_group_buy_user)
            setLinearLayoutManager(rv_group_record, 1)
            rv_group_record
                    .addItemDecoration(DividerItemDecoration(mActivity, 0, 1, mActivity.resources.getColor(R.color.line_color)))

            loadMoreAdapter = createLoadMoreWrapper(adapter!!, rv_group_record)
            adapter?.displayMode = 1
            rv_group_record.adapter = loadMoreAdapter
        } else {
            loadMoreAdapter?.notifyDataSetChanged()
        }
    }
}
