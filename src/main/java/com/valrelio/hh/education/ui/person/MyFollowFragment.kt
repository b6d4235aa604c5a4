/*
 * Shows the user's followed entries as a paged list with pull-to-refresh, load-more and per-row
 * unfollow. A refresh resets page to 1 and clears loadingMore before asking PersonPresenter for
 * the list. The refresh starts on the first lazy init or when the user pulls. loadNextPage sets
 * loadingMore and requests the stored page. observeData feeds the presenter's list results into
 * items, appending or replacing them depending on loadingMore, and then calls bindList, which
 * builds the adapter chain only once. Unfollow success arrives on objectData and removes
 * selectedEntity, and any error string arrives on stringData.
 */
package com.valrelio.hh.education.ui.person

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.TextView
import com.valrelio.hh.education.R
import com.valrelio.hh.education.adapter.FollowListAdapter
import com.valrelio.hh.education.base.BasePresenter
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.model.FollowListEntity
import com.valrelio.hh.education.model.MultiPageEntity
import com.valrelio.hh.education.ui.institute.InstituteDetailFragment
import com.valrelio.hh.education.widget.DividerItemDecoration
import com.valrelio.hh.education.widget.SwipeItemLayout
import com.renvafen.adapter.recyclerview.wrapper.LoadMoreWrapper
import com.renvafen.utils.Logger
import com.renvafen.utils.ToastUtils
import com.renvafen.fragmentation.BaseFragment
import com.renvafen.fragmentation.anim.DefaultNoAnimator
import com.renvafen.fragmentation.anim.FragmentAnimator
import com.renvafen.pullrefresh.listener.PullRefreshCallback
import kotlinx.android.synthetic.main.fragment_my_follow.*

/**
 * 类描述: 我的关注
 */
class MyFollowFragment:MVVMFragment<PersonPresenter>(){


    // Inner adapter, null until the first list result reaches bindList; bindList checks that null
    // to build the view chain only once.
    private var adapter: FollowListAdapter? = null
    // Adapter actually set on the RecyclerView, wrapping an EmptyWrapper around adapter; it
    // carries the has-more, no-more and failed footer states.
    private var wrapperAdapter: LoadMoreWrapper? = null

    // Set by loadNextPage and cleared by loadFirstPage; decides whether the next result is
    // appended to items or replaces them.
    private var loadingMore = false //是否是加载更多状态
    // Row whose unfollow request is in flight; the objectData success callback removes it from
    // adapter.
    private var selectedEntity: FollowListEntity? = null
    // Single backing list handed to adapter on first bind; results are merged into it in place
    // rather than replaced.
    private val items = ArrayList<FollowListEntity>()
    // Page to request next: 1 after a refresh, otherwise the loadMorePage of the last non-empty
    // result; an empty result leaves it unchanged.
    private var page = 1

    companion object {

        fun newInstance(args: Bundle): MyFollowFragment {
            val fragment = MyFollowFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_my_follow
    }

    override fun onCreateFragmentAnimator(): FragmentAnimator {
        return DefaultNoAnimator()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Simulates a pull so the listener set in initView runs loadFirstPage; nothing loads on open
    // without this.
    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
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
        bindCallback(presenter?.getFollowListData(), object : Callback<MultiPageEntity<FollowListEntity>> {
            override fun accept(data: MultiPageEntity<FollowListEntity>) {
                // Cached results fill the list but leave the refresh indicator running until a
                // non-cached result arrives.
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
                        // A fresh first page re-enables the load-more footer, undoing any earlier
                        // setNoMoreData.
                        wrapperAdapter?.setHasMoreData()
                    }
                    bindList(items)
                } else {
                    // An empty load-more page marks the end of the list; items and page stay as
                    // they were.
                    if (loadingMore) {//上一次为加载更多状态
                        wrapperAdapter?.setNoMoreData()
                    } else {
                        // An empty first page empties the list so the EmptyWrapper shows its
                        // message.
                        items.clear()
                        bindList(items)
                    }
                }
            }
        })

        bindCallback(presenter?.objectData,object : Callback<Any> {
            override fun accept(data: Any?) {
                mActivity.hideLoading()//取消全屏等待框
                // Removal happens on the inner adapter, then the wrapper is notified so the rows
                // and footer stay in step.
                adapter?.removeItem(selectedEntity)
                wrapperAdapter?.notifyDataSetChanged()
            }
        })

        // Shared failure path for list loads and unfollow, so it hides the loader, stops refresh
        // and marks load-more failed whichever request failed.
        bindCallback(presenter?.stringData,object : Callback<String> {
            override fun accept(data: String?) {
                mActivity.hideLoading()//取消全屏等待框
                pr_layout.finishRefresh()
                wrapperAdapter?.setLoadMoreFailed()
                ToastUtils.show(context, data)
            }
        })
    }

    private fun loadFirstPage() {
        loadingMore = false
        page = 1
        presenter?.loadFollowList(page)
    }

    // Reuses page as it stands; for example, if the last result carried loadMorePage 2, page 2 is
    // requested.
    override fun loadNextPage() {
        super.loadNextPage()
        loadingMore = true
        Logger.i("正在加载第: ${page}页数据.........")
        presenter?.loadFollowList(page)
    }

    /**
     * 创建视图模型
     * @return PersonPresenter
     */
    protected fun newViewModel(): PersonPresenter {
        return PersonPresenter(context)
    }

    private fun bindList(data: ArrayList<FollowListEntity>) {
        // The first call sets up the layout manager, divider, wrapper chain, swipe listener and
        // click handlers; later calls only notify the wrapper, since adapter was built on this
        // same items list.
        if (adapter == null) {
            adapter=FollowListAdapter(context,data,R.layout.recycler_item_my_follow)
            setLinearLayoutManager(rv_my_follow,LinearLayoutManager.VERTICAL)
            rv_my_follow.addItemDecoration(DividerItemDecoration(mActivity,0, 1,
                mActivity.resources.getColor(R.color.line_color)))
            wrapperAdapter=createLoadMoreWrapper(object : com.renvafen.adapter.recyclerview.wrapper.EmptyWrapper(context, adapter){
                override fun onBindEmptyView(emptyView: View) {
                    super.onBindEmptyView(emptyView)
                    emptyView.findViewById<TextView>(R.id.tv_empty_title).text = "暂无关注"
                }

            }.apply { setEmptyView(R.layout.view_loading_data_empty) },rv_my_follow)
            // The view gets the outermost wrapper, not adapter, so the empty view and footer both
            // render.
            rv_my_follow.setAdapter(wrapperAdapter)

            rv_my_follow.addOnItemTouchListener(SwipeItemLayout.SwipeTouchListener(context));

            adapter?.setListener(object : FollowListAdapter.FollowActionListener {
                override fun onItemClick(item: FollowListEntity) {
                    val bundle = Bundle()
                    // The detail screen receives the entry's agencyId under key institute_id;
                    // parentFragment must be a BaseFragment or the cast below throws.
                    bundle.putInt("institute_id", item.agencyId)
                    (parentFragment as BaseFragment).start(InstituteDetailFragment.newInstance(bundle))
                }

                override fun onDeleteClick(item: FollowListEntity) {
                    // The blocking loader stays until objectData or stringData hides it; the row
                    // is remembered so the success callback knows what to remove.
                    mActivity.showLoading()
                    presenter?.cancelFollow(item.agencyId)
                    selectedEntity = item
                }
            })
        } else {
            wrapperAdapter?.notifyDataSetChanged()
        }
    }
}
