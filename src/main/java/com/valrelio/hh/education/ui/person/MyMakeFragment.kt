/*
 * Shows the user's booked courses as a paged list with pull-to-refresh and load-more, following
 * the same flow as the follow list but with no row actions besides opening details. A lazy first
 * init triggers a pull refresh, whose listener resets page to 1 and clears loadingMore.
 * loadNextPage sets loadingMore and requests the stored page. Results from getMakeListData are
 * appended to or replace items depending on loadingMore, and bindList builds the adapter chain on
 * first use and only notifies it afterwards. Errors from stringData stop refresh, mark load-more
 * failed and show the message.
 */
package com.valrelio.hh.education.ui.person

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.TextView
import com.valrelio.hh.education.R
import com.valrelio.hh.education.adapter.MakeListAdapter
import com.valrelio.hh.education.base.BasePresenter
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.model.MakeListEntity
import com.valrelio.hh.education.model.MultiPageEntity
import com.valrelio.hh.education.ui.institute.CourseDetailFragment
import com.valrelio.hh.education.widget.DividerItemDecoration
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.wrapper.LoadMoreWrapper
import com.renvafen.utils.Logger
import com.renvafen.utils.ToastUtils
import com.renvafen.fragmentation.BaseFragment
import com.renvafen.fragmentation.anim.DefaultNoAnimator
import com.renvafen.fragmentation.anim.FragmentAnimator
import com.renvafen.pullrefresh.listener.PullRefreshCallback
import kotlinx.android.synthetic.main.fragment_my_make.*

/**
 * 类描述: 我的预约
 */
class MyMakeFragment: MVVMFragment<PersonPresenter>(){
   
    // Null until the first list result; bindList checks that null to build the view chain only
    // once.
    private var adapter: MakeListAdapter? = null
    // Adapter set on the RecyclerView: an EmptyWrapper around adapter, plus the load-more footer
    // states.
    private var wrapperAdapter: LoadMoreWrapper? = null
    private var loadingMore = false //是否是加载更多状态
    // Backing list handed to adapter on first bind; results are merged into it in place.
    private val items = ArrayList<MakeListEntity>()
    // Next page to request: reset to 1 on refresh, otherwise taken from loadMorePage of the last
    // non-empty result; empty results keep it.
    private var page = 1
    companion object {

        fun newInstance(args: Bundle): MyMakeFragment {
            val fragment = MyMakeFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_my_make
    }

    override fun onCreateFragmentAnimator(): FragmentAnimator {
        return DefaultNoAnimator()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        // Simulated pull, so the listener set in initView runs loadFirstPage; without it nothing
        // loads until the user pulls.
        pr_layout.autoRefresh()
    }

    override fun initView(savedInstanceState: Bundle?) {
        pr_layout.setPullRefreshListener(object : PullRefreshCallback() {
            override fun onRefresh() {
                super.onRefresh()
                loadFirstPage()
            }
        })
    }

    override fun createPresenter(): PersonPresenter {
        return newViewModel()
    }

    override fun observeData() {
        super.observeData()
        bindCallback(presenter?.getMakeListData(), object : Callback<MultiPageEntity<MakeListEntity>> {
            override fun accept(data: MultiPageEntity<MakeListEntity>) {
                // Cached data is shown, but the spinner keeps running until a non-cached result
                // arrives.
                if (!data.isCache) {
                    pr_layout.finishRefresh()//停止刷新
                }

                val temData = data.list
                if (!temData.isNullOrEmpty()) {
                    page = data.loadMorePage

                    if (loadingMore) {//上一次为加载更多状态
                        items.addAll(temData)
                    } else {
                        items.clear()
                        items.addAll(temData)
                        // A new first page restores the load-more footer after an earlier
                        // end-of-list.
                        wrapperAdapter?.setHasMoreData()
                    }
                    bindList(items)
                } else {
                    // An empty load-more page marks the end of the list; items and page stay
                    // unchanged.
                    if (loadingMore) {//上一次为加载更多状态
                        wrapperAdapter?.setNoMoreData()
                    } else {
                        // An empty first page clears the list so the empty view appears.
                        items.clear()
                        bindList(items)
                    }
                }
            }
        })

        // Only failure path here; this screen shows no full-screen loader, so none is hidden.
        bindCallback(presenter?.stringData,object : Callback<String> {
            override fun accept(data: String?) {
                pr_layout.finishRefresh()
                wrapperAdapter?.setLoadMoreFailed()
                ToastUtils.show(context, data)
            }
        })
    }

    private fun loadFirstPage() {
        loadingMore = false
        page = 1
        presenter?.loadMakeList(page)
    }

    // Requests the page held from the last result; for example, loadMorePage 3 gives page 3, and
    // an empty reply to it then ends paging.
    override fun loadNextPage() {
        super.loadNextPage()
        loadingMore = true
        Logger.i("正在加载第: ${page}页数据.........")
        presenter?.loadMakeList(page)
    }

    /**
     * 创建视图模型
     * @return PersonPresenter
     */
    protected fun newViewModel(): PersonPresenter {
        return PersonPresenter(context)
    }

    private fun bindList(data: ArrayList<MakeListEntity>) {
        // The first call builds the layout manager, divider, wrapper chain and click handler;
        // later calls only notify the wrapper, because adapter shares items.
        if (adapter == null) {
            adapter=MakeListAdapter(context,data,R.layout.recycler_item_my_make)
            setLinearLayoutManager(rv_my_make,LinearLayoutManager.VERTICAL)
            rv_my_make.addItemDecoration(DividerItemDecoration(mActivity, 0, 1,
                mActivity.resources.getColor(R.color.line_color)))

            wrapperAdapter=createLoadMoreWrapper(object :com.renvafen.adapter.recyclerview.wrapper.EmptyWrapper(context,adapter){
                override fun onBindEmptyView(emptyView: View) {
                    super.onBindEmptyView(emptyView)
                    emptyView.findViewById<TextView>(R.id.tv_empty_title).text = "暂无预约课程"
                }

            }.apply { setEmptyView(R.layout.view_loading_data_empty) },rv_my_make)

            // The outermost wrapper goes on the view so the empty view and footer render.
            rv_my_make.setAdapter(wrapperAdapter)

            adapter?.setOnItemClickListener(object : CommonAdapter.OnItemClickListener {
                override fun onItemClick(view: View?, position: Int) {
                    // Position is looked up in the inner adapter; a missing entity or subjectId
                    // sends course_id 0.
                    val entity = adapter?.getItem(position)
                    val bundle = Bundle()
                    // parentFragment must be a BaseFragment, otherwise the cast on the next line
                    // throws.
                    bundle.putInt("course_id", entity?.subjectId?:0)
                    (parentFragment as BaseFragment).start(CourseDetailFragment.newInstance(bundle))
                }
            })
        } else {
            wrapperAdapter?.notifyDataSetChanged()
        }
    }
    
}
