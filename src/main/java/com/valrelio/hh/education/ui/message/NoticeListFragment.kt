/*
 * Shows the paged notice list with pull-to-refresh and load-more, on top of MessageModel. A
 * refresh sets page to 1 and clears isLoadingMore. loadNextPage sets isLoadingMore and asks for
 * the stored page, and both go through loadNoticeList. The notice holder callback then either
 * replaces or appends to the one backing noticeList and calls setupNoticeList. That method builds
 * the adapter chain NoticeListAdapter, EmptyWrapper, LoadMoreWrapper once and only notifies it
 * later. Errors from stringData end the refresh, mark load-more as failed and show a toast.
 */
package com.valrelio.hh.education.ui.message

import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.valrelio.hh.education.R
import com.valrelio.hh.education.adapter.NoticeListAdapter
import com.valrelio.hh.education.base.BasePresenter
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.model.MultiPageEntity
import com.valrelio.hh.education.model.NoticeListEntity
import com.renvafen.adapter.recyclerview.wrapper.EmptyWrapper
import com.renvafen.adapter.recyclerview.wrapper.LoadMoreWrapper
import com.renvafen.pullrefresh.PullRefreshLayout
import com.renvafen.pullrefresh.listener.PullRefreshCallback
import com.renvafen.utils.DensityUtils
import com.renvafen.utils.Logger
import com.renvafen.utils.ToastUtils
import com.renvafen.widget.AppTitleBar

class NoticeListFragment : MVVMFragment<MessageModel>() {

    /**
     * 公告列表适配器
     */
    private var noticeAdapter: NoticeListAdapter? = null

    /**
     * 加载更多适配器
     */
    private var loadMoreAdapter: LoadMoreWrapper? = null

    /**
     * 是不是加载更多
     */
    private var isLoadingMore = false

    /**
     * This is the single list the adapter was built with; it is cleared and filled in place so
     * that notifyDataSetChanged shows the changes.
     */
    private val noticeList = ArrayList<NoticeListEntity>()

    /**
     * 页码
     */
    private var page: Int = 1

    /**
     * The list argument only matters on the first call, when the adapter chain is built; later
     * calls just notify loadMoreAdapter.
     */
    private fun setupNoticeList(list: ArrayList<NoticeListEntity>) {
        if (noticeAdapter == null) {
            this.noticeAdapter = NoticeListAdapter(context, list, R.layout.recycler_item_notice)

            setLinearLayoutManager(requireView().findViewById(R.id.rv_notice_list), LinearLayoutManager.VERTICAL)

            requireView().findViewById<RecyclerView>(R.id.rv_notice_list).addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    val currentItemPosition = parent.getChildLayoutPosition(view)
                    val itemInterval = DensityUtils.dp2px(20)
                    // Every item but the last, as counted by noticeAdapter, gets a 20 dp bottom
                    // gap; with 5 notices, positions 0 to 3 get it and position 4 does not.
                    if (currentItemPosition != ((noticeAdapter?.itemCount ?: 0) - 1)) {
                        outRect.bottom = itemInterval
                    }
                }
            })

            // The empty wrapper supplies the view_loading_data_empty layout and sets its title
            // text each time that view is bound.
            val emptyWrapper = object : EmptyWrapper(context, noticeAdapter) {
                override fun onBindEmptyView(emptyView: View) {
                    super.onBindEmptyView(emptyView)
                    val emptyTextTv: TextView = emptyView.findViewById(R.id.tv_empty_title)
                    emptyTextTv.text = "暂无公告"
                }
            }.apply {
                setEmptyView(R.layout.view_loading_data_empty)
            }

            // The load-more wrapper sits outermost: it is the adapter set on the RecyclerView and
            // the one later notified and told about no more data or a failure.
            loadMoreAdapter = createLoadMoreWrapper(emptyWrapper, requireView().findViewById<RecyclerView>(R.id.rv_notice_list))

            requireView().findViewById<RecyclerView>(R.id.rv_notice_list).adapter = loadMoreAdapter
        } else {
            loadMoreAdapter?.notifyDataSetChanged()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        // The pull layout's automatic refresh is started only after the enter animation has
        // finished.
        requireView().findViewById<PullRefreshLayout>(R.id.pr_layout).autoRefresh()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_notice_list
    }

    override fun initView(savedInstanceState: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)

        //返回监听
        requireView().findViewById<AppTitleBar>(R.id.title_bar).setLeftLayoutClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                pop()
            }
        })

        // Pull-to-refresh is forwarded to the fragment's private onRefresh; the this@ label is
        // needed because the callback object has an onRefresh of its own.
        requireView().findViewById<PullRefreshLayout>(R.id.pr_layout).setPullRefreshListener(object : PullRefreshCallback() {

            override fun onRefresh() {
                super.onRefresh()
                //刷新数据
                this@NoticeListFragment.onRefresh()
            }
        })
    }

    override fun createPresenter(): MessageModel {
        return newViewModel()
    }

    /**
     * The model is built with the fragment's context, and createPresenter returns it.
     */
    protected fun newViewModel(): MessageModel {
        return MessageModel(context)
    }

    override fun observeData() {
        super.observeData()
        bindCallback(presenter?.getNoticeLiveData(), object : Callback<MultiPageEntity<NoticeListEntity>> {
            override fun accept(entity: MultiPageEntity<NoticeListEntity>) {
                // A page marked isCache leaves the refresh indicator running; only a non-cached
                // page finishes it.
                if (!entity.isCache) {
                    requireView().findViewById<PullRefreshLayout>(R.id.pr_layout).finishRefresh()
                }

                val list: List<NoticeListEntity>? = entity.list
                // An empty result during load-more means the end was reached; during a refresh,
                // the list is cleared and redrawn so the empty view can show.
                if (list.isNullOrEmpty()) {
                    if (isLoadingMore) {
                        //没有更多数据了
                        loadMoreAdapter?.setNoMoreData()
                    } else {
                        noticeList.clear()
                        setupNoticeList(noticeList)
                    }
                } else {
                    // The next loadNextPage requests this value. For example, if a page answers with
                    // loadMorePage 3, the next load-more asks for page 3.
                    page = entity.loadMorePage

                    // Load-more appends the new items. A refresh replaces the list and calls
                    // setHasMoreData, so load-more works again after an earlier no-more state.
                    if (isLoadingMore) {
                        noticeList.addAll(list)
                    } else {
                        this@NoticeListFragment.noticeList.clear()
                        noticeList.addAll(list)
                        loadMoreAdapter?.setHasMoreData()
                    }
                    setupNoticeList(noticeList)
                }
            }
        })
        bindCallback(presenter?.stringData, object : Callback<String> {
            override fun accept(s: String) {
                // stringData carries failures from any MessageModel request, so both refresh and
                // load-more are reset here.
                requireView().findViewById<PullRefreshLayout>(R.id.pr_layout).finishRefresh()
                //加载失败
                loadMoreAdapter?.setLoadMoreFailed()
                ToastUtils.show(context, s)
            }
        })
    }

    private fun onRefresh() {
        // Clearing isLoadingMore first makes the next result replace the list instead of being
        // appended.
        isLoadingMore = false
        page = 1
        presenter?.loadNoticeList(page)
    }

    override fun loadNextPage() {
        super.loadNextPage()
        // The page requested is the loadMorePage kept from the last non-empty result, or 1 right
        // after a refresh.
        isLoadingMore = true
        Logger.i("正在加载第: ${page}页数据.........")
        presenter?.loadNoticeList(page)
    }
}
