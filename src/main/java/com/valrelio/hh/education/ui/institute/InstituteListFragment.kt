/*
 * Shows a paged list of institutes that InstituteViewModel loads from the app's stored longitude
 * and latitude, with pull-to-refresh and load-more. refreshData and loadNextPage both request the
 * current page and set isLoadingMore, which tells the list callback whether to replace or append.
 * The callback updates the shared institutes list and the next page number. showInstitutes builds
 * the adapters on the first delivery and afterwards only notifies the wrapper. Error strings end
 * the refresh, mark load-more as failed and show a toast.
 */
package com.valrelio.hh.education.ui.institute

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.valrelio.hh.education.EduApplication
import com.valrelio.hh.education.R
import com.valrelio.hh.education.adapter.InstituteListAdapter
import com.valrelio.hh.education.base.BasePresenter
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.model.InstituteListEntity
import com.valrelio.hh.education.model.MultiPageEntity
import com.valrelio.hh.education.widget.DividerItemDecoration
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.wrapper.EmptyWrapper
import com.renvafen.adapter.recyclerview.wrapper.LoadMoreWrapper
import com.renvafen.utils.Logger
import com.renvafen.utils.ToastUtils
import com.renvafen.pullrefresh.listener.PullRefreshCallback
import kotlinx.android.synthetic.main.fragment_institute_list.*

class InstituteListFragment: MVVMFragment<InstituteViewModel>() {

    // Stays null until the first delivery, and showInstitutes uses that null as its first-time
    // flag for building the adapters.
    private var adapter: InstituteListAdapter? = null
    private var wrapperAdapter: LoadMoreWrapper? = null
    private var isLoadingMore = false
    // Every showInstitutes call passes this list. The adapter is built from it only once, so later
    // changes are made in place on it.
    private val institutes = ArrayList<InstituteListEntity>()
    // Starts at 1 and is reset to 1 on refresh. A non-empty response replaces it with
    // entity.loadMorePage, and loadNextPage requests that value.
    private var page = 1

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun showInstitutes(list: ArrayList<InstituteListEntity>) {
        if (null == adapter) {
            adapter = InstituteListAdapter(context, list, R.layout.recycler_item_training_institute)
            setLinearLayoutManager(rv_institute_list, 1)
            rv_institute_list.addItemDecoration(DividerItemDecoration(
                    mActivity, 0, 1,
                    mActivity.resources.getColor(R.color.line_color)))
            // The empty wrapper shows view_loading_data_empty with a custom title when the list
            // has no items. It is then wrapped again for load-more.
            wrapperAdapter = createLoadMoreWrapper(object : EmptyWrapper(context, adapter) {
                override fun onBindEmptyView(emptyView: View) {
                    super.onBindEmptyView(emptyView)
                    val tvTitle = emptyView.findViewById(R.id.tv_empty_title) as TextView
                    tvTitle.text = "暂无机构"
                }
            }.apply { setEmptyView(R.layout.view_loading_data_empty) }, rv_institute_list)
            rv_institute_list.adapter = wrapperAdapter
            adapter?.setOnItemClickListener(object : CommonAdapter.OnItemClickListener {
                override fun onItemClick(view: View, i: Int) {
                    val entity = adapter?.getItem(i)
                    val bundle = Bundle()
                    // Falls back to id 0 when no item is found at that position.
                    bundle.putInt("institute_id", entity?.agencyId ?: 0)
                    start(InstituteDetailFragment.newInstance(bundle))
                }
            })
        } else {
            // The data was already changed in institutes, so a notify on the outer wrapper is
            // enough.
            wrapperAdapter?.notifyDataSetChanged()
        }
    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        // The first load waits until the enter animation has finished.
        pr_layout.autoRefresh()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_institute_list
    }

    override fun initView(savedInstanceState: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)

        title_bar.setLeftLayoutClickListener(object : android.view.View.OnClickListener {
            override fun onClick(v: View) {
                pop()
            }
        })
        pr_layout.setPullRefreshListener(object: PullRefreshCallback() {
            override fun onRefresh() {
                super.onRefresh()
                refreshData()
            }

        })
    }

    override fun createPresenter(): InstituteViewModel {
        return InstituteViewModel(context)
    }

    override fun observeData() {
        super.observeData()
        bindCallback(presenter?.instituteListHolder, object: Callback<MultiPageEntity<InstituteListEntity>> {
            override fun accept(entity: MultiPageEntity<InstituteListEntity>) {
                // Only non-cache results stop the refresh indicator, so cached data fills the list
                // while it keeps spinning.
                if (!entity.isCache) {
                    pr_layout.finishRefresh()
                }
                val list = entity.list
                if (null != list && list.isNotEmpty()) {
                    // For example, page 1 is requested and the response carries loadMorePage 2, so
                    // the next loadNextPage requests page 2.
                    page = entity.loadMorePage
                    if (isLoadingMore) {
                        institutes.addAll(list)
                    } else {
                        institutes.clear()
                        institutes.addAll(list)
                        // A refresh with data re-enables load-more after an earlier "no more
                        // data".
                        wrapperAdapter?.setHasMoreData()
                    }
                    showInstitutes(institutes)
                } else {
                    // An empty result during load-more ends paging. An empty refresh instead
                    // clears the list so that the empty view shows.
                    if (isLoadingMore) {
                        wrapperAdapter?.setNoMoreData()
                    } else {
                        institutes.clear()
                        showInstitutes(institutes)
                    }
                }

            }
        })
        bindCallback(presenter?.stringData, object: Callback<String>{
            override fun accept(s: String) {
                pr_layout.finishRefresh()
                // This runs on any error string, including one from a refresh.
                wrapperAdapter?.setLoadMoreFailed()
                ToastUtils.show(context, s)
            }

        })
    }

    private fun refreshData() {
        isLoadingMore = false
        page = 1
        // Each coordinate falls back to 0.0 when the application instance or its value is null.
        presenter?.loadInstituteList(
                EduApplication.getInstance()?.longitude?:0.0,
                EduApplication.getInstance()?.latitude?:0.0,
                page)
    }

    override fun loadNextPage() {
        super.loadNextPage()
        // The flag stays true until the next refreshData resets it.
        isLoadingMore = true
        Logger.d("正在加载第: ${page}页数据.........")
        presenter?.loadInstituteList(
                EduApplication.getInstance()?.longitude?:0.0,
                EduApplication.getInstance()?.latitude?:0.0,
                page)
    }
}
