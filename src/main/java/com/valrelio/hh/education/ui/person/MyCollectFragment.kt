/*
 * Shows the user's collected courses as a pull-to-refresh, paged list whose rows can be swiped to
 * delete. The first lazy init starts a refresh, which resets paging and asks the presenter for
 * page 1. Results come back through the callbacks bound in observeData, which either replace or
 * extend collectList and build the adapter chain the first time. A delete tap records the item in
 * currentItem and calls cancelCollect, and the objectData callback removes it once the presenter
 * answers. The stringData callback is the failure path for both loading and deleting.
 */
package com.valrelio.hh.education.ui.person

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.TextView
import com.valrelio.hh.education.R
import com.valrelio.hh.education.adapter.CollectListAdapter
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.model.CollectListEntity
import com.valrelio.hh.education.model.MultiPageEntity
import com.valrelio.hh.education.ui.institute.CourseDetailFragment
import com.valrelio.hh.education.widget.DividerItemDecoration
import com.valrelio.hh.education.widget.SwipeItemLayout
import com.renvafen.adapter.recyclerview.wrapper.EmptyWrapper
import com.renvafen.adapter.recyclerview.wrapper.LoadMoreWrapper
import com.renvafen.fragmentation.BaseFragment
import com.renvafen.fragmentation.anim.DefaultNoAnimator
import com.renvafen.fragmentation.anim.FragmentAnimator
import com.renvafen.pullrefresh.listener.PullRefreshCallback
import com.renvafen.utils.Logger
import com.renvafen.utils.ToastUtils
import kotlinx.android.synthetic.main.fragment_my_collect.*

class MyCollectFragment : MVVMFragment<PersonPresenter>() {


    companion object {

        /**
         * Attaches args as the new fragment's arguments and returns it.
         */
        fun newInstance(args: Bundle): MyCollectFragment {
            var fragment = MyCollectFragment()
            fragment.arguments = args
            return fragment
        }

    }

    private var collectAdapter: CollectListAdapter? = null
    // The outermost adapter set on the RecyclerView; all list refreshes and the has-more, no-more
    // and failed states go through it.
    private var wrapperAdapter: LoadMoreWrapper? = null
    // Set false by onPullRefresh and true by loadNextPage, and read in accept to choose between
    // replacing and appending the received page.
    private var isLoadMore = false
    // Item whose removal from the collection is pending
    private var currentItem: CollectListEntity? = null
    // Backing list passed to setupRecyclerView on every result: it is cleared on refresh and
    // appended to on load-more.
    private val collectList = ArrayList<CollectListEntity>()
    // Next page to request, starting at 1, reset by pull refresh and overwritten by
    // entity.loadMorePage whenever a non-empty page arrives.
    private var page = 1

    override fun createPresenter(): PersonPresenter {
        return PersonPresenter(mContext)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_my_collect
    }


    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        // The refresh listener registered in initView routes this refresh to onPullRefresh, so the
        // first load goes through the same path as a manual pull.
        pr_layout.autoRefresh()
    }


    override fun initView(savedInstanceState: Bundle?) {

        pr_layout.setPullRefreshListener(object : PullRefreshCallback() {
            override fun onRefresh() {
                super.onRefresh()
                this@MyCollectFragment.onPullRefresh()
            }
        })
    }

    override fun onCreateFragmentAnimator(): FragmentAnimator = DefaultNoAnimator()

    private fun setupRecyclerView(list: ArrayList<CollectListEntity>) {

        // The adapter chain is built only once: CollectListAdapter inside EmptyWrapper inside
        // LoadMoreWrapper. Later calls only notify the outer wrapper.
        if (collectAdapter == null) {
            collectAdapter = CollectListAdapter(mContext, list, R.layout.recycler_item_my_collect)
            setLinearLayoutManager(rv_my_collect, LinearLayoutManager.VERTICAL)
            rv_my_collect.addItemDecoration(DividerItemDecoration(mActivity, 0, 1,
                    mActivity.resources.getColor(R.color.line_color)))
            val emptyWrapper = object : EmptyWrapper(mContext, collectAdapter) {
                override fun onBindEmptyView(emptyView: View) {
                    super.onBindEmptyView(emptyView)
                    val tvEmptyTitle = emptyView.findViewById<TextView>(R.id.tv_empty_title)
                    tvEmptyTitle.text = "暂无收藏"
                }
            }
            emptyWrapper.setEmptyView(R.layout.view_loading_data_empty)
            // Wrap the empty-view adapter so the list supports loading more pages
            wrapperAdapter = createLoadMoreWrapper(emptyWrapper, rv_my_collect)
            rv_my_collect.adapter = wrapperAdapter
            rv_my_collect.addOnItemTouchListener(SwipeItemLayout.SwipeTouchListener(mContext))
            collectAdapter?.setListener(object :CollectListAdapter.CollectActionListener{
                override fun onItemClick(item: CollectListEntity) {
                    val bundle = Bundle()
                    bundle.putInt("course_id", item.subjectId)
                    (parentFragment as BaseFragment).start(CourseDetailFragment.newInstance(bundle))
                }

                // Only one pending deletion is tracked; the item is removed later in the
                // objectData callback, not here.
                override fun onDeleteClick(item: CollectListEntity) {
                    mActivity.showLoading()
                    presenter?.cancelCollect(item.subjectId)
                    currentItem = item
                }
            })


        } else {
            wrapperAdapter?.notifyDataSetChanged()
        }
    }

    // Returns to replace mode on page 1, so the next result clears the old list instead of
    // appending to it.
    private fun onPullRefresh() {
        isLoadMore = false
        page = 1
        presenter?.loadCollectList(page)
    }

    // Requests the page that accept already advanced to from the previous result's loadMorePage,
    // and sets append mode for the answer.
    override fun loadNextPage() {
        super.loadNextPage()
        isLoadMore = true
        Logger.d("正在加载第: ${page}页数据.........")
        presenter?.loadCollectList(page)
    }

    override fun observeData() {
        super.observeData()
        bindCallback(presenter?.getCollectListData(), object : Callback<MultiPageEntity<CollectListEntity>> {
            override fun accept(entity: MultiPageEntity<CollectListEntity>) {
                // Cached results leave the refresh indicator running, so it stops only when a
                // non-cached result arrives.
                if (!entity.isCache) {
                    pr_layout.finishRefresh()
                }
                // Example: a refresh returns 10 items with loadMorePage 2, so the list is cleared,
                // the 10 items are added, page becomes 2 and has-more is reset; the next
                // loadNextPage then asks for page 2 and appends.
                if (entity.list != null && !entity.list!!.isEmpty()) {
                    page = entity.loadMorePage
                    if (isLoadMore) {
                        collectList.addAll(entity.list!!)
                    } else {
                        collectList.clear()
                        collectList.addAll(entity.list!!)
                        wrapperAdapter?.setHasMoreData()
                    }
                    setupRecyclerView(collectList)
                } else {
                    // An empty page in load-more mode keeps the current items and stops further
                    // loading; an empty refresh clears the list so the empty view shows.
                    if (isLoadMore) {
                        wrapperAdapter?.setNoMoreData()
                    } else {
                        collectList.clear()
                        setupRecyclerView(collectList)
                    }
                }
            }
        })

        // Success of cancelCollect: the payload is ignored and the stored currentItem is taken out
        // of the adapter.
        bindCallback(presenter?.objectData, object : Callback<Any> {
            override fun accept(objectData: Any) {
                mActivity.hideLoading()
                if (collectAdapter != null) {
                    collectAdapter!!.removeItem(currentItem)
                }
                if (wrapperAdapter != null) {
                    wrapperAdapter!!.notifyDataSetChanged()
                }

            }
        })

        // Error messages from both list loads and deletions end up here, so every pending
        // indicator is reset and the message is shown.
        bindCallback(presenter?.stringData, object : Callback<String> {
            override fun accept(s: String) {
                mActivity.hideLoading()
                pr_layout.finishRefresh()
                wrapperAdapter?.setLoadMoreFailed()
                ToastUtils.show(mContext, s)
            }
        })
    }

}
