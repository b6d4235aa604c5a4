/*
 * Shows red packets in a paged, pull-to-refresh list backed by WalletPresenter. Pull-to-refresh
 * and loadNextPage both call presenter.loadRedPacketList. Results come back through the
 * redPacketPageData callback and errors through stringData, both bound in observeData. The
 * loadMore flag and pageNo are shared between the request side and the result side, and together
 * they decide whether a page replaces or extends mRedPacketList and which page is asked for next.
 * The adapter chain is built on the first result and is only notified after that.
 */
package com.valrelio.hh.education.ui.wallet

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.TextView
import com.valrelio.hh.education.R
import com.valrelio.hh.education.adapter.RedPacketStatusAdapter
import com.valrelio.hh.education.base.BasePresenter
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.model.MultiPageEntity
import com.valrelio.hh.education.model.RedPacketEntity
import com.renvafen.adapter.recyclerview.wrapper.EmptyWrapper
import com.renvafen.adapter.recyclerview.wrapper.LoadMoreWrapper
import com.renvafen.utils.Logger
import com.renvafen.utils.ToastUtils
import com.renvafen.pullrefresh.listener.PullRefreshCallback
import kotlinx.android.synthetic.main.fragment_red_packet.*

class RedPacketFragment : MVVMFragment<WalletPresenter>() {
    // Created by the first refreshAdapter call; while it is null, the RecyclerView has no adapter
    // yet.
    private var redPacketAdapter: RedPacketStatusAdapter? = null
    // Outermost wrapper (load-more around EmptyWrapper around redPacketAdapter); it is the adapter
    // attached to the RecyclerView, so it is the one to notify.
    private var loadingAdapter: LoadMoreWrapper? = null
    // Starts at 1 and, after each non-empty page, takes value.loadMorePage. loadNextPage therefore
    // requests whatever page the last result pointed to.
    private var pageNo: Int = 1
    // Set true by loadNextPage and false by onRefresh; the result callback uses it to choose
    // append versus replace.
    private var loadMore: Boolean = false
    // The same instance is handed to the adapter, so changing it and then notifying loadingAdapter
    // is how new data reaches the screen.
    private val mRedPacketList = ArrayList<RedPacketEntity>()

    override fun getLayoutId(): Int {
        return R.layout.fragment_red_packet
    }

    override fun initView(savedInstanceState: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)
        title_bar.setLeftLayoutClickListener {
            pop()
        }
        pr_layout.setPullRefreshListener(object : PullRefreshCallback() {
            override fun onRefresh() {
                super.onRefresh()
                // The qualifier is needed because a bare onRefresh() inside this object would call
                // the callback's own method and recurse.
                this@RedPacketFragment.onRefresh()
            }
        })
    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        // Fragment 转场动画结束后开始自动刷新
        pr_layout.autoRefresh()
    }

    override fun createPresenter(): WalletPresenter {
        return createWalletPresenter()
    }

    override fun observeData() {
        super.observeData()

        // Example: a refresh returns 10 items with loadMorePage 2, so the list is replaced and
        // pageNo becomes 2. A following loadNextPage then asks for page 2, and if that page is
        // empty the footer switches to no-more-data while the 10 items stay.
        bindCallback(presenter?.redPacketPageData, Callback<MultiPageEntity<RedPacketEntity>> { value ->
            if (!value.isCache) pr_layout.finishRefresh()
            val list = value.list
            if (list != null && list.isNotEmpty()) {
                pageNo = value.loadMorePage
                if (loadMore) {
                    mRedPacketList.addAll(list)
                } else {
                    mRedPacketList.clear()
                    mRedPacketList.addAll(list)
                    // Resets the footer after a refresh, in case an earlier load had marked it as
                    // having no more data.
                    loadingAdapter?.setHasMoreData()
                }
                refreshAdapter(mRedPacketList)
            } else {
                if (loadMore) {
                    loadingAdapter?.setNoMoreData()
                } else {
                    // An empty refresh clears old items so that EmptyWrapper shows its empty view.
                    mRedPacketList.clear()
                    refreshAdapter(mRedPacketList)
                }
            }
        })

        // Also receives "data is empty" when the presenter gets a null page. A single handler
        // serves both refresh and load-more failures, so it ends the refresh and marks load-more
        // as failed either way.
        bindCallback(presenter?.stringData, Callback<String> { message ->
            pr_layout.finishRefresh()
            loadingAdapter?.setLoadMoreFailed()
            ToastUtils.show(context, message)
        })
    }

    private fun onRefresh() {

        loadMore = false
        // Page 1 also makes the presenter pass true as HttpSubscriber's first argument.
        pageNo = 1
        presenter?.loadRedPacketList(pageNo)
    }

    override fun loadNextPage() {
        super.loadNextPage()

        loadMore = true
        // pageNo is not incremented here; it already holds the loadMorePage from the previous
        // result.
        Logger.i("正在加载第: " + pageNo + "页数据.........")
        presenter?.loadRedPacketList(pageNo)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    protected fun createWalletPresenter(): WalletPresenter {
        return WalletPresenter(context)
    }

    // On the first call it builds the adapter, layout manager and wrappers; later calls only
    // notify the outer wrapper, because the adapter already reads mRedPacketList.
    private fun refreshAdapter(list: ArrayList<RedPacketEntity>) {
        if (redPacketAdapter == null) {
            redPacketAdapter = RedPacketStatusAdapter(context, list, R.layout.recycler_item_red_packet)
            rv_red_packet.layoutManager = LinearLayoutManager(context)
            val emptyWrapper = object : EmptyWrapper(context, redPacketAdapter) {
                override fun onBindEmptyView(emptyView: View) {
                    super.onBindEmptyView(emptyView)
                    val tvEmptyTitle = emptyView.findViewById(R.id.tv_empty_title) as TextView
                    tvEmptyTitle.text = "暂无红包"
                }
            }
            emptyWrapper.setEmptyView(R.layout.view_loading_data_empty)
            loadingAdapter = createLoadMoreWrapper(emptyWrapper, rv_red_packet)
            rv_red_packet.adapter = loadingAdapter
        } else {
            loadingAdapter?.notifyDataSetChanged()
        }
    }
}
