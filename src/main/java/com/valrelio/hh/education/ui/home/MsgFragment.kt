/*
 * Shows the chat conversation list, backed by a ChatPresenter, with pull-to-refresh,
 * swipe-to-delete and a header row. Every reload path calls loadConversations: lazy init,
 * pull-to-refresh, a delete reported through objectData, and a "refresh_message_list" string on
 * RxBus. Results arrive in the getConversations callback, which refills the single conversations
 * list the adapter shares. bindConversations builds the RecyclerView once and on later calls only
 * notifies the header wrapper. Opening a chat or the contact picker posts a StartBrotherEvent to
 * RxBus instead of navigating from here.
 */
package com.valrelio.hh.education.ui.home

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import com.valrelio.hh.education.R
import com.valrelio.hh.education.adapter.ConversationListAdapter
import com.valrelio.hh.education.base.BaseObserver
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.base.RxBus
import com.valrelio.hh.education.model.event.StartBrotherEvent
import com.valrelio.hh.education.ui.chat.ChatHomeFragment
import com.valrelio.hh.education.ui.chat.ChatPresenter
import com.valrelio.hh.education.widget.DividerItemDecoration
import com.valrelio.hh.education.widget.SwipeItemLayout
import com.hyphenate.chat.EMConversation
import com.renvafen.adapter.recyclerview.wrapper.HeaderWrapper
import com.renvafen.utils.UIUtils
import com.renvafen.pullrefresh.listener.PullRefreshCallback
import com.renvafen.utils.ToastUtils
import com.renvafen.widget.MessageDialog
import kotlinx.android.synthetic.main.fragment_msg.*

class MsgFragment : MVVMFragment<ChatPresenter>() {

    override fun getLayoutId(): Int = R.layout.fragment_msg

    private var conversationAdapter: ConversationListAdapter? = null
    private var headerAdapter: HeaderWrapper? = null

    // This one list instance is handed to the adapter on first bind, and later loads change it in
    // place, so reassigning it would detach the adapter from new data.
    private val conversations = ArrayList<EMConversation>()

    override fun onDestroyView() {
        super.onDestroyView()
        // This drops the subscription that registerEvents added under this fragment, so bus events
        // stop calling into a fragment whose views are gone.
        RxBus.getInstance().removeSubscriptions(this)
    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        // The first conversation load waits for lazy init rather than running in initView.
        presenter?.loadConversations()
    }

    override fun initView(savedInstanceState: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)
        title_bar.setRightTitleClickListener(
                ContactPickClickListener())
        pr_layout.setPullRefreshListener(object : PullRefreshCallback() {
            override fun onRefresh() {
                super.onRefresh()
                refreshData()
            }
        })
    }

    override fun observeData() {
        super.observeData()
        bindCallback(presenter?.getConversations(), object : Callback<ArrayList<EMConversation>> {
            override fun accept(list: ArrayList<EMConversation>?) {
                // The refresh indicator stops on every result, including an empty one.
                pr_layout.finishRefresh()
                // Clearing first means a null or empty result leaves the list empty rather than
                // showing old conversations.
                conversations.clear()
                if (list != null && !list.isEmpty()) {
                    conversations.addAll(list)
                }
                bindConversations(conversations)
            }

        })
        bindCallback(presenter?.objectData, object : Callback<Any> {
            override fun accept(o: Any?) {
                // A value on objectData, for example from a finished delete, hides the loading
                // dialog shown by the confirm button and reloads the list.
                mActivity.hideLoading()
                presenter?.loadConversations()
            }

        })
        bindCallback(presenter?.stringData, object : Callback<String> {
            override fun accept(s: String?) {
                // Errors also end both the loading dialog and the refresh, so neither spinner is
                // left running after a failed load or delete.
                mActivity.hideLoading()
                pr_layout.finishRefresh()
                ToastUtils.show(mContext,s)
            }

        })
    }

    private fun bindConversations(list: ArrayList<EMConversation>) {
        // The first call builds the adapter stack: a ConversationListAdapter wrapped by a
        // HeaderWrapper, which is the adapter the RecyclerView holds.
        if (conversationAdapter == null) {
            conversationAdapter = ConversationListAdapter(mContext, list, R.layout.recycler_item_conversation)
            rv_conversation.layoutManager = LinearLayoutManager(mContext)
            rv_conversation.addItemDecoration(DividerItemDecoration(
                    mActivity, 0, 1, mActivity.resources.getColor(R.color.line_color)))
            headerAdapter = HeaderWrapper(mContext, conversationAdapter)
            val view = UIUtils.inflate(mContext,R.layout.header_conversation)
            // The header view gets its click handling from the inner adapter before the wrapper
            // adds it as the header row.
            conversationAdapter?.setHeaderClickListener(view)
            headerAdapter?.addHeaderView(view)
            rv_conversation.adapter = headerAdapter
            // This touch listener drives the swipe rows that expose the delete action.
            rv_conversation.addOnItemTouchListener(SwipeItemLayout.SwipeTouchListener(mContext))
            conversationAdapter?.setListener(object : ConversationListAdapter.ConversationListener {
                override fun onItemClick(item: EMConversation) {
                    val args = Bundle()
                    args.putString("ease_id", item.conversationId())
                    // Group conversations get chat_type 2, and all others get 1.
                    args.putInt("chat_type", if (item.isGroup) 2 else 1)
                    RxBus.getInstance().post(StartBrotherEvent(ChatHomeFragment.newInstance(args)))
                }

                override fun onDelete(item: EMConversation) {
                    MessageDialog(mContext).builder()
                            .setTitle("提示")
                            .setMessage("是否删除该条聊天消息?")
                            .setNegativeButton(getString(R.string.cancel), null)
                            .setPositiveButton(getString(R.string.confirm)) {
                                // Loading stays visible until objectData or stringData fires.
                                mActivity.showLoading()
                                presenter?.deleteConversation(item.conversationId())
                            }
                            .show()
                }

            })
        } else {
            // The wrapper is notified instead of the inner adapter because the RecyclerView holds
            // the wrapper and its positions include the header.
            headerAdapter?.notifyDataSetChanged()
        }
    }

    private fun refreshData() {
        presenter?.loadConversations()
    }

    override fun createPresenter(): ChatPresenter {
        return ChatPresenter(mContext)
    }

    override fun registerEvents() {
        super.registerEvents()
        RxBus.getInstance().addSubscription(this,
                RxBus.getInstance().toObservable(String::class.java)
                        .subscribeWith(object : BaseObserver<String>() {
                            override fun consume(action: String) {
                                // Only the "refresh_message_list" string triggers a reload, and
                                // any other string on the bus is ignored.
                                when (action) {
                                    "refresh_message_list" -> presenter?.loadConversations()
                                }
                            }
                        }))
    }

    companion object {

        /**
         * Returns a fragment whose arguments Bundle is set but empty.
         */
        fun newInstance(): MsgFragment {
            val args = Bundle()
            val fragment = MsgFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
