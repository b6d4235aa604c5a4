/*
 * Hosts four tab fragments in one container, showing one and hiding the rest, and listens on RxBus
 * for start requests and login-state strings. tabs and tabViews share indexes, so in refreshMarks
 * index 2 is Msg and index 3 is Mine. Bus subscriptions are keyed by this fragment and removed
 * when its view is destroyed.
 */
package com.valrelio.hh.education.ui.main

import android.os.Bundle
import com.hyphenate.chat.EMClient
import com.renvafen.fragmentation.BaseFragment
import com.renvafen.litedao.LiteDao
import com.valrelio.hh.education.R
import com.valrelio.hh.education.UserDataManager
import com.valrelio.hh.education.UserPrefs
import com.valrelio.hh.education.api.ApiManager
import com.valrelio.hh.education.api.HttpSubscriber
import com.valrelio.hh.education.base.BaseObserver
import com.valrelio.hh.education.base.RxBus
import com.valrelio.hh.education.base.RxSchedulers
import com.valrelio.hh.education.im.ImManager
import com.valrelio.hh.education.model.RedPacketEntity
import com.valrelio.hh.education.model.event.StartBrotherEvent
import com.valrelio.hh.education.ui.home.AdviserFragment
import com.valrelio.hh.education.ui.home.HomeFragment
import com.valrelio.hh.education.ui.home.MineFragment
import com.valrelio.hh.education.ui.home.MsgFragment
import com.valrelio.hh.education.widget.MainTabView
import com.valrelio.hh.education.widget.RpReceiveDialog

/**
 * The main screen: the Home, Adviser, Msg and Mine tabs over a bottom bar of MainTabViews. The tabs
 * start top-level screens by posting a StartBrotherEvent, which this fragment starts on its own
 * stack; it also handles log-in and log-out and keeps the unread marks of the Msg and Mine tabs.
 */
class MainFragment : BaseFragment() {

    private val tabs = arrayOfNulls<BaseFragment>(4)
    private var tabViews: List<MainTabView> = emptyList()
    private var current = 0

    override fun getLayoutId(): Int = R.layout.fragment_main

    override fun initView(savedInstanceState: Bundle?) {
        val view = requireView()
        // The order of these ids fixes each tab's index.
        tabViews = listOf(R.id.mtv_home, R.id.mtv_adviser, R.id.mtv_msg, R.id.mtv_mine).map { view.findViewById<MainTabView>(it) }
        val restored = childFragmentManager.fragments.filterIsInstance<BaseFragment>()
        // After recreation the child manager already holds the tab fragments. If exactly four are
        // found they are reused in the order it lists them; otherwise fresh ones are added.
        if (restored.size == 4) {
            restored.forEachIndexed { i, f -> tabs[i] = f }
        } else {
            tabs[0] = HomeFragment.newInstance()
            tabs[1] = AdviserFragment.newInstance()
            tabs[2] = MsgFragment.newInstance()
            tabs[3] = MineFragment.newInstance()
            val transaction = childFragmentManager.beginTransaction()
            tabs.forEachIndexed { i, f -> transaction.add(R.id.fl_tab_container, f!!, "tab$i") }
            // Committed immediately so the tabs are attached before showTab shows and hides them.
            transaction.commitNow()
        }
        tabViews.forEachIndexed { i, tab -> tab.setOnClickListener { showTab(i) } }
        // current is not written to the saved state, so a rebuilt fragment instance opens on Home.
        showTab(current)
        registerEvents()
        refreshMarks()
    }

    private fun showTab(index: Int) {
        current = index
        val transaction = childFragmentManager.beginTransaction()
        tabs.forEachIndexed { i, f -> if (i == index) transaction.show(f!!) else transaction.hide(f!!) }
        // Allowing state loss lets a tab click or a logout that comes after onSaveInstanceState go
        // through instead of throwing.
        transaction.commitNowAllowingStateLoss()
        tabViews.forEachIndexed { i, tab -> tab.isSelected = i == index }
    }

    private fun registerEvents() {
        val bus = RxBus.getInstance()
        bus.addSubscription(this, bus.toObservable(StartBrotherEvent::class.java)
                .subscribeWith(object : BaseObserver<StartBrotherEvent>() {
                    override fun consume(event: StartBrotherEvent) {
                        start(event.targetFragment)
                    }
                }))
        bus.addSubscription(this, bus.toObservable(String::class.java)
                .subscribeWith(object : BaseObserver<String>() {
                    override fun consume(action: String) {
                        // Any other string posted on the bus is ignored.
                        when (action) {
                            "user_logout" -> logout()
                            "user_login" -> { refreshMarks(); showNewRedPackets() }
                            "refresh_message_list", "refresh_invite_message" -> refreshMarks()
                        }
                    }
                }))
    }

    /**
     * Ends the IM session, forgets the user, closes every screen above this one and shows Home.
     */
    private fun logout() {
        ImManager.getInstance().logout(true, null)
        // The logged-in flag is cleared first, so refreshMarks at the end sees it as false and
        // hides both dots whatever the unread counts are.
        UserPrefs.getInstance()?.setUserLoggedIn(false)
        UserPrefs.getInstance()?.clearUserId()
        UserPrefs.getInstance()?.clearUserToken()
        UserDataManager.clearCurrentUser()
        UserDataManager.clearCookies(mContext)
        LiteDao.refreshLiteDao()
        // Flag 0 keeps the entry named after MainFragment and pops only the entries above it.
        fragmentManager?.popBackStack(MainFragment::class.java.name, 0)
        showTab(0)
        refreshMarks()
    }

    /** Red packets given since the user last looked (e.g. on registering) are shown once, summed, after log-in. */
    private fun showNewRedPackets() {
        ApiManager.instance.getApiService()?.listNewOffers()
                ?.compose(RxSchedulers.transformer())
                ?.subscribe(object : HttpSubscriber<List<RedPacketEntity>>() {
                    override fun onSuccess(data: List<RedPacketEntity>?, isCache: Boolean) {
                        // Adds up every packet, so 5.0 and 3.5 show 8.5. An empty or null list
                        // gives 0, and no dialog appears.
                        val money = data?.sumByDouble { it.money } ?: 0.0
                        if (money > 0) RpReceiveDialog(mContext).initView().setRpMoney(money).show()
                    }

                    // A failed request shows nothing.
                    override fun onError(msg: String?) {
                    }
                })
    }

    private fun refreshMarks() {
        val loggedIn = UserPrefs.getInstance()?.isUserLoggedIn() == true
        // The unread counts of all conversations are added together, so 2 and 3 give 5, which is
        // enough to show the dot.
        val unread = EMClient.getInstance().chatManager().allConversations.values.sumBy { it.unreadMsgCount }
        tabViews[2].setDotVisible(loggedIn && unread > 0)
        tabViews[3].setDotVisible(loggedIn && UserDataManager.getPendingInviteCount() > 0)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops both bus subscriptions, so events posted while the view is gone are not handled.
        RxBus.getInstance().removeSubscriptions(this)
    }

    companion object {
        fun newInstance(): MainFragment = MainFragment()
    }
}
