/*
 * Shows the user's joined groups in a pull-to-refresh list with paged loading of 15 per page, and
 * opens a group's detail screen on tap. A refresh resets page to 1 and requests it, while
 * loadNextPage requests the current page with loadingMore set. Both answers arrive in the
 * getGroups callback, which replaces or appends to the shared groups list and advances page.
 * bindGroups builds the adapter chain over that list once, then only notifies it.
 */
package com.valrelio.hh.education.ui.chat

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.valrelio.hh.education.R
import com.valrelio.hh.education.adapter.GroupListAdapter
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.widget.DividerItemDecoration
import com.hyphenate.chat.EMGroup
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.wrapper.EmptyWrapper
import com.renvafen.adapter.recyclerview.wrapper.LoadMoreWrapper
import com.renvafen.pullrefresh.listener.PullRefreshCallback
import com.renvafen.utils.Logger
import com.renvafen.utils.ToastUtils
import kotlinx.android.synthetic.main.fragment_groups.*

/**
 * 群组列表
 */
class GroupsFragment : MVVMFragment<ChatPresenter>() {

    // GroupListAdapter holds this same list instance, so it must be changed in place with clear
    // and addAll and never reassigned.
    private val groups = arrayListOf<EMGroup>()

    private var wrapperAdapter: LoadMoreWrapper? = null
    private var groupAdapter: GroupListAdapter? = null
    private var page = 1
    // Decides whether a result appends or replaces; it stays true after a load-more answer until
    // refreshData resets it.
    private var loadingMore = false

    override fun getLayoutId(): Int = R.layout.fragment_groups

    override fun initView(savedInstanceState: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)
        title_bar.setLeftLayoutClickListener { pop() }
        pr_layout.setPullRefreshListener(object : PullRefreshCallback() {
            override fun onRefresh() {
                super.onRefresh()
                refreshData()
            }
        })
    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        // The first load starts from the layout's auto refresh once the enter animation ends, not
        // from initView.
        pr_layout.autoRefresh()
    }

    override fun createPresenter() = createChatViewModel()

    override fun observeData() {
        super.observeData()
        // 观察群组列表数据
        bindCallback(presenter?.getGroups(), object : Callback<List<EMGroup>> {

            override fun accept(t: List<EMGroup>?) {
                pr_layout.finishRefresh()
                // Before the first bind, wrapperAdapter is null, so the setNoMoreData and
                // setHasMoreData calls do nothing; an empty refresh still binds so the empty view
                // appears.
                if (t.isNullOrEmpty()) {
                    if (loadingMore) {
                        wrapperAdapter?.setNoMoreData()
                    } else {
                        groups.clear()
                        bindGroups(groups)
                    }
                    return
                }
                // Page advances only on a non-empty result: refresh returns 15 groups so page
                // becomes 2, loadNextPage fetches page 2 and gets 7 so page becomes 3, then an
                // empty page 3 marks no more data and page stays 3.
                page++
                if (loadingMore) {
                    groups.addAll(t!!)
                } else {
                    groups.clear()
                    groups.addAll(t!!)
                    // Only a refresh result re-enables load-more on the wrapper; appended pages skip
                    // this.
                    wrapperAdapter?.setHasMoreData()
                }
                bindGroups(groups)
            }

        })

        // Any text from the presenter ends the loading and refresh indicators before the toast
        // shows.
        bindCallback(presenter?.stringData, object : Callback<String> {

            override fun accept(t: String?) {
                mActivity.hideLoading()
                pr_layout.finishRefresh()
                ToastUtils.show(context, t)
            }

        })
    }

    private fun refreshData() {
        page = 1
        loadingMore = false
        presenter?.loadJoinedGroups(page, 15)
    }

    override fun loadNextPage() {
        super.loadNextPage()
        loadingMore = true
        Logger.d("正在加载第: ".plus(page).plus("页数据........."))
        presenter?.loadJoinedGroups(page, 15)
    }

    protected fun createChatViewModel() = ChatPresenter(context)

    private fun bindGroups(groups: ArrayList<EMGroup>) {
        // The chain is GroupListAdapter wrapped by EmptyWrapper wrapped by the load-more wrapper,
        // and only the outer wrapper is set on the RecyclerView, so later updates notify that
        // wrapper.
        if (groupAdapter == null) {
            groupAdapter = GroupListAdapter(context, groups, R.layout.recycler_item_group)
            setLinearLayoutManager(rv_group, 1)
            rv_group.addItemDecoration(DividerItemDecoration(mActivity, 0, 1,
                    mActivity.resources.getColor(R.color.line_color)))
            val emptyAdapter = object : EmptyWrapper(context, groupAdapter) {
                override fun onBindEmptyView(emptyView: View) {
                    super.onBindEmptyView(emptyView)
                    (emptyView.findViewById(R.id.tv_empty_title) as TextView).text = ("暂无群聊")
                }
            }
            emptyAdapter.setEmptyView(R.layout.view_loading_data_empty)
            wrapperAdapter = createLoadMoreWrapper(emptyAdapter, rv_group)
            rv_group.adapter = wrapperAdapter

            groupAdapter?.setOnItemClickListener(object : CommonAdapter.OnItemClickListener {
                override fun onItemClick(view: View?, position: Int) {
                    val group = groupAdapter?.getItem(position)
                    val args = Bundle()
                    args.putString("group_id", group?.groupId)
                    start(GroupDetailFragment.newInstance(args))
                }
            })
        } else {
            wrapperAdapter?.notifyDataSetChanged()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
