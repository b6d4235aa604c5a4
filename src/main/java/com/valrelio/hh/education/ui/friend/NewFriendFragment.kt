/*
 * Shows the list of incoming friend invitations and lets the user accept one. Invitations are
 * requested from FriendViewModel when the enter animation ends, and again whenever the string
 * "refresh_invite_message" is posted on RxBus. Each result from getInviteMessages replaces the
 * contents of inviteList and then calls renderInviteList. Accepting an item shows the activity's
 * loading indicator and calls agreeFriendApply, and the objectData or stringData callback hides it
 * and shows a toast.
 */
package com.valrelio.hh.education.ui.friend

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import com.valrelio.hh.education.R
import com.valrelio.hh.education.adapter.InviteMessageAdapter
import com.valrelio.hh.education.base.BaseObserver
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.base.RxBus
import com.valrelio.hh.education.model.InviteMessageEntity
import com.valrelio.hh.education.widget.DividerItemDecoration
import com.renvafen.utils.ToastUtils
import com.renvafen.widget.AppTitleBar

class NewFriendFragment : MVVMFragment<FriendViewModel>() {

    /**
     * Drops every RxBus subscription registered under this fragment in registerEvents, so refresh
     * events stop reaching a fragment whose view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        RxBus.getInstance().removeSubscriptions(this)
    }

    /**
     * This single list instance is handed to the adapter on the first render. Later results clear
     * and refill it in place instead of replacing it.
     */
    private val inviteList = arrayListOf<InviteMessageEntity>()
    private var adapter: InviteMessageAdapter? = null
    /**
     * The first call sets up the RecyclerView once: layout manager, a divider in line_color, the
     * adapter and its accept listener. Later calls only notify the existing adapter, which works
     * because the adapter was built over inviteList itself.
     */
    private fun renderInviteList(list: ArrayList<InviteMessageEntity>) {
        if (adapter == null) {
            adapter = InviteMessageAdapter(context, list, R.layout.recycler_item_invite_message)
            setLinearLayoutManager(requireView().findViewById(R.id.rv_invite_msg), RecyclerView.VERTICAL)
            requireView().findViewById<RecyclerView>(R.id.rv_invite_msg)
                    .addItemDecoration(DividerItemDecoration(mActivity,
                            0,
                            1,
                            mActivity.resources.getColor(R.color.line_color)))
            requireView().findViewById<RecyclerView>(R.id.rv_invite_msg).adapter = adapter
            adapter?.setListener(object : InviteMessageAdapter.InviteListener {
                override fun onAccept(item: InviteMessageEntity) {
                    // Loading stays visible until objectData or stringData delivers. Both
                    // callbacks hide it.
                    mActivity.showLoading()
                    presenter?.agreeFriendApply(item.easeId)
                }

            })
        } else {
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * The first load waits for the enter transition to finish rather than starting in initView.
     */
    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        presenter?.loadInviteMessages()
    }

    override fun initView(savedInstanceState: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)
        requireView().findViewById<AppTitleBar>(R.id.title_bar).setLeftLayoutClickListener {
            pop()
        }
    }

    override fun createPresenter(): FriendViewModel = newPresenter()

    override fun observeData() {
        super.observeData()
        bindCallback(presenter?.getInviteMessages(),
                object : Callback<List<InviteMessageEntity>> {
                    override fun accept(t: List<InviteMessageEntity>?) {
                        // A null or empty result still clears the old invites and re-renders, so
                        // the list shows empty rather than stale entries.
                        inviteList.clear()
                        if (!t.isNullOrEmpty()) {
                            inviteList.addAll(t)
                        }
                        renderInviteList(inviteList)
                    }

                })
        bindCallback(presenter?.objectData,
                object : Callback<Any> {
                    override fun accept(t: Any?) {
                        mActivity.hideLoading()
                        ToastUtils.show(context, "添加成功")
                    }
                })
        bindCallback(presenter?.stringData,
                object : Callback<String> {
                    override fun accept(t: String) {
                        mActivity.hideLoading()
                        ToastUtils.show(context, t)
                    }
                })

    }

    protected fun newPresenter(): FriendViewModel = FriendViewModel(context)

    override fun getLayoutId(): Int = R.layout.fragment_new_friend

    override fun registerEvents() {
        super.registerEvents()
        RxBus.getInstance().addSubscription(this, RxBus.getInstance().toObservable(String::class.java)
                .subscribeWith(object : BaseObserver<String>() {
                    override fun consume(t: String) {
                        // Only this one event string triggers a reload; any other String posted on
                        // RxBus is ignored here.
                        when (t) {
                            "refresh_invite_message" -> {
                                presenter?.loadInviteMessages()
                            }
                        }
                    }
                }))
    }
}
