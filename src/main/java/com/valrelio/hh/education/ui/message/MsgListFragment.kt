/*
 * Shows one type of message as a paged list with pull-to-refresh, load-more and a clear-all
 * action. Pulling to refresh leads to loadFirstPage, and the base class's load-more hook leads to
 * loadNextPage; both ask the presenter for the page held in page. Answers come back through the
 * LiveData bound in observeData, which merges each one into messages, updates page from the answer
 * and then builds or refreshes the adapter chain through bindAdapter. Errors and clear results
 * arrive on the presenter's stringData and objectData streams.
 */
package com.valrelio.hh.education.ui.message

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.TextView

import com.valrelio.hh.education.R
import com.valrelio.hh.education.adapter.MsgListAdapter
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.model.MsgListEntity
import com.valrelio.hh.education.model.MultiPageEntity
import com.renvafen.adapter.recyclerview.wrapper.EmptyWrapper
import com.renvafen.adapter.recyclerview.wrapper.LoadMoreWrapper
import com.renvafen.pullrefresh.listener.PullRefreshCallback
import com.renvafen.utils.Logger
import com.renvafen.utils.ToastUtils
import com.renvafen.widget.MessageDialog
import kotlinx.android.synthetic.main.fragment_msg_list.*

class MsgListFragment : MVVMFragment<MessageModel>() {


    // Every page received since the last first-page answer, in order; this is the list handed to
    // the adapter.
    private val messages by lazy { ArrayList<MsgListEntity>() }
    private var wrapperAdapter: LoadMoreWrapper? = null
    private var messageAdapter: MsgListAdapter? = null
    // Next page to request: reset to 1 by loadFirstPage and replaced by loadMorePage from each
    // non-empty answer, so after page 1 answers with loadMorePage 2, loadNextPage asks for page 2.
    private var page = 1
    // Which kind of request went out last. The answer's own page decides append or replace: a
    // load-more asked for while a cached first page shows goes out before the network's first page
    // has answered.
    private var isLoadMore = false
    // Message type sent with each list and clear request; set from the "message_type" argument in
    // initView, and 1 until then.
    private var messageType: Int = 1


    override fun observeData() {
        super.observeData()
        bindCallback(presenter?.getMessageLiveData(), object : Callback<MultiPageEntity<MsgListEntity>> {
            override fun accept(multiPageEntity: MultiPageEntity<MsgListEntity>) {
                // Only a non-cache answer ends the refresh indicator; a cached one leaves it
                // running until the network answer comes.
                if (!multiPageEntity.isCache) {
                    pr_layout.finishRefresh()
                }
                val list = multiPageEntity.list
                if (list != null && !list.isEmpty()) {
                    page = multiPageEntity.loadMorePage
                    // loadMorePage above 2 marks an answer to page 2 or later, which is appended;
                    // otherwise it is a first page, which replaces the list and switches load-more
                    // back on in case an earlier page had set no-more-data. Example: page 1
                    // answers with 2 and replaces, page 2 answers with 3 and appends.
                    if (multiPageEntity.loadMorePage > 2) {
                        messages.addAll(list)
                    } else {
                        messages.clear()
                        messages.addAll(list)
                        wrapperAdapter?.setHasMoreData()
                    }
                    bindAdapter(messages)
                    // A non-empty list shows the right title text, whose click opens the clear
                    // dialog; an empty first page blanks it below.
                    title_bar.setRightTitle("全部清空")
                } else {
                    // an empty later page means there is no more data to load
                    if (multiPageEntity.loadMorePage > 2) {
                        wrapperAdapter?.setNoMoreData()
                    } else {
                        messages.clear()
                        bindAdapter(messages)
                        title_bar.setRightTitle("")
                    }
                }

            }
        })

        // On objectData the loading shown when the clear was confirmed is hidden and a
        // pull-refresh reloads the list from page 1.
        bindCallback(presenter?.objectData, object : Callback<Any?> {
            override fun accept(o: Any?) {
                mActivity.hideLoading()
                pr_layout.autoRefresh()
            }
        })


        // Failure path: stops the refresh, lets the load-more footer show a failure, hides any
        // loading dialog and shows the message as a toast.
        bindCallback(presenter?.stringData, object : Callback<String?> {
            override fun accept(msg: String?) {
                pr_layout.finishRefresh()
                wrapperAdapter?.setLoadMoreFailed()
                mActivity.hideLoading()
                ToastUtils.show(context, msg)
            }
        })

    }

    private fun loadFirstPage() {
        // Resets page so the request asks for page 1; page is overwritten again when a non-empty
        // answer arrives.
        isLoadMore=false
        page=1
        presenter?.loadMessageList(messageType, page)

    }

    // Requests the page stored by the last non-empty answer; an empty later answer leaves page
    // unchanged and switches load-more off instead.
    override fun loadNextPage() {
        super.loadNextPage()
        isLoadMore=true
        Logger.i("正在加载第: ${page}页数据.........")
        presenter?.loadMessageList(messageType, page)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_msg_list
    }


    override fun createPresenter(): MessageModel {
        return MessageModel(context)
    }


    // Builds the adapter chain only on the first call: MsgListAdapter inside an EmptyWrapper that
    // shows the empty layout for an empty list, inside the LoadMoreWrapper that observeData's
    // has-more and no-more calls act on. Later calls only notify the outer wrapper that the data
    // changed.
    private fun bindAdapter(data: ArrayList<MsgListEntity>) {
        if (messageAdapter == null) {
            messageAdapter = MsgListAdapter(context, data, R.layout.recycler_item_message)
            rv_msg_list.layoutManager = LinearLayoutManager(context)
            val emptyWrapper = object : EmptyWrapper(context, messageAdapter) {
                @SuppressLint("SetTextI18n")
                override fun onBindEmptyView(emptyView: View) {
                    super.onBindEmptyView(emptyView)
                    emptyView.findViewById<TextView>(R.id.tv_empty_title).text = "暂无消息"
                }
            }.apply {
                setEmptyView(R.layout.view_loading_data_empty)
            }
            wrapperAdapter = createLoadMoreWrapper(emptyWrapper, rv_msg_list)
            rv_msg_list.adapter = wrapperAdapter
        } else {
            wrapperAdapter?.notifyDataSetChanged()
        }

    }


    override fun initView(savedInstanceState: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)
        title_bar.setLeftLayoutClickListener(View.OnClickListener { v: View -> pop() })
        // Bundle.getInt returns 0 when "message_type" is missing; the arguments come from
        // newInstance.
        messageType = arguments.getInt("message_type")
        // Confirming shows loading and asks the presenter to clear this type; the loading is
        // hidden again by the objectData or stringData callbacks.
        title_bar.setRightTitleClickListener(View.OnClickListener {
            MessageDialog(context).builder().setTitle("提示").setMessage("是否确认清空消息")
                .setNegativeButton(getString(R.string.cancel), null).setPositiveButton(getString(R.string.confirm), View.OnClickListener {
                    mActivity.showLoading()
                    presenter?.clearMessages(messageType)
                }).show()
        })

        pr_layout.setPullRefreshListener(object : PullRefreshCallback() {
            override fun onRefresh() {
                super.onRefresh()
                loadFirstPage()
            }
        })

    }

    // The first load waits for the enter animation; autoRefresh starts the pull-refresh, whose
    // listener set in initView loads page 1.
    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        pr_layout.autoRefresh()

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * args should carry "message_type"; MyMsgFragment builds it from the tapped item.
         */
        fun newInstance(args: Bundle): MsgListFragment {
            val fragment = MsgListFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
