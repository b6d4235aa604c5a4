/*
 * Shows the contact list with a header of shortcut rows and a sidebar index, and opens friend
 * screens from it. The presenter delivers the friend list and message strings through callbacks
 * bound in observeData. Each list delivery refills the friends field in place and passes it to
 * showContacts, which builds the adapter once and only notifies it afterwards. onEnterAnimationEnd
 * attaches the header, shows whatever friends holds, then asks the presenter to reload, and an
 * RxBus string event can request the same reload. The header's invite dot is recomputed on entry
 * and whenever the fragment becomes visible again.
 */
package com.valrelio.hh.education.ui.chat

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import com.valrelio.hh.education.R
import com.valrelio.hh.education.adapter.FriendListAdapter
import com.valrelio.hh.education.base.BaseObserver
import com.valrelio.hh.education.base.BasePresenter
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.base.RxBus
import com.valrelio.hh.education.model.FriendListEntity
import com.valrelio.hh.education.ui.friend.FriendAddFragment
import com.valrelio.hh.education.ui.friend.FriendInfoFragment
import com.valrelio.hh.education.ui.friend.NewFriendFragment
import com.valrelio.hh.education.widget.ListViewSidebar
import com.renvafen.utils.SizeUtils
import com.renvafen.utils.UIUtils
import com.renvafen.utils.ToastUtils
import com.renvafen.widget.AppTitleBar
import com.renvafen.widget.DividerLine
import com.valrelio.hh.education.UserDataManager

class ContactsFragment : MVVMFragment<ChatPresenter>(), View.OnClickListener {

    private var adapter: FriendListAdapter? = null
    private var headerView: View? = null
    private val friends: ArrayList<FriendListEntity> = ArrayList()

    override fun getLayoutId(): Int = R.layout.fragment_contacts

    /**
     * Only the title bar is wired here; the list and header are set up in showContacts and
     * onEnterAnimationEnd.
     */
    override fun initView(savedInstanceState: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)

        requireView().findViewById<AppTitleBar>(R.id.title_bar).setLeftLayoutClickListener(object : android.view.View.OnClickListener {
            override fun onClick(v: android.view.View) {
                pop()
            }
        })
        requireView().findViewById<AppTitleBar>(R.id.title_bar).setRightImage3ClickListener(object : android.view.View.OnClickListener {
            override fun onClick(v: android.view.View) {
                start(FriendAddFragment())
            }
        })
    }

    override fun createPresenter(): ChatPresenter = newContactsViewModel()

    override fun observeData() {
        super.observeData()
        bindCallback(presenter?.getFriends(), object : Callback<ArrayList<FriendListEntity>> {
            override fun accept(list: ArrayList<FriendListEntity>?) {
                // Cleared first so a null or empty delivery leaves an empty list, and showContacts
                // still runs so the view reflects it.
                friends.clear()
                if (list != null && !list.isEmpty()) {
                    friends.addAll(list)
                }
                showContacts(friends)
            }
        })
        bindCallback(presenter?.stringData, object : Callback<String> {
            override fun accept(t: String?) {
                ToastUtils.show(context, t)
            }
        })
    }

    protected fun newContactsViewModel(): ChatPresenter {
        return ChatPresenter(context)
    }

    private fun showContacts(list: ArrayList<FriendListEntity>) {
        // The first call creates the adapter and connects the sidebar and item clicks; every later
        // call only notifies the existing adapter, so the list passed then is not handed to a new
        // adapter.
        if (adapter == null) {
            adapter = FriendListAdapter(context, list, R.layout.list_item_contacts)
            requireView().findViewById<ListViewSidebar>(R.id.lv_sidebar).setListView(requireView().findViewById<ListView>(R.id.lv_contacts))
            requireView().findViewById<ListView>(R.id.lv_contacts).adapter = adapter
            requireView().findViewById<ListView>(R.id.lv_contacts).onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
                    // The header row counts as position 0 and, added with addHeaderView, carries
                    // no data, so the type check skips header clicks; position 1 is the first
                    // contact.
                    val item = requireView().findViewById<ListView>(R.id.lv_contacts).getItemAtPosition(position)
                    if (item is FriendListEntity) {
                        val bundle = Bundle()
                        bundle.putString("user_id", item.userId)
                        bundle.putString("ease_id", item.easeId)
                        // A missing type is sent as 0.
                        bundle.putInt("friend_type", item.type ?: 0)
                        start(FriendInfoFragment.newInstance(bundle))
                    }
                }
            }
        } else {
            adapter?.notifyDataSetChanged()
        }
    }

    override fun registerEvents() {
        super.registerEvents()
        RxBus.getInstance().addSubscription(this,
            RxBus.getInstance().toObservable(String::class.java)
                .subscribeWith(object : BaseObserver<String>() {
                    override fun consume(action: String) {
                        // Only "refresh_friend_list" reacts; other strings on the bus are ignored,
                        // and the reload uses the same argument 0 as the initial load.
                        when (action) {
                            "refresh_friend_list" -> {
                                presenter?.loadFriendList(0)
                            }
                        }
                    }
                }))
    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        // The header is attached to the list before the showContacts call below, so on this path
        // it exists before the adapter is set.
        headerView = UIUtils.inflate(context, R.layout.header_contacts)
        SizeUtils.scaleView(headerView)

        headerView?.findViewById<LinearLayout>(R.id.ll_new_friends)?.setOnClickListener(this)
        headerView?.findViewById<LinearLayout>(R.id.ll_my_family)?.setOnClickListener(this)
        headerView?.findViewById<LinearLayout>(R.id.ll_my_teachers)?.setOnClickListener(this)
        headerView?.findViewById<LinearLayout>(R.id.ll_my_groups)?.setOnClickListener(this)

        val inviteCount = UserDataManager.getPendingInviteCount()
        // The dot shows for any positive pending invite count and is GONE at zero or below.
        headerView?.findViewById<DividerLine>(R.id.dl_message_dot)?.setVisibility(if (inviteCount > 0) android.view.View.VISIBLE else android.view.View.GONE)

        requireView().findViewById<ListView>(R.id.lv_contacts).addHeaderView(headerView)

        // 显示缓存的好友列表
        showContacts(friends)
        // 刷新好友列表
        presenter?.loadFriendList(0)
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        // Skipped until showContacts has created the adapter; headerView may still be null, hence
        // the safe-call lookups.
        if (adapter != null) {
            val inviteCount = UserDataManager.getPendingInviteCount()
            headerView?.findViewById<DividerLine>(R.id.dl_message_dot)?.setVisibility(if (inviteCount > 0) android.view.View.VISIBLE else android.view.View.GONE)
        }
    }

    /**
     * This listener is set only on the four header rows, so the id picks which screen to open.
     */
    override fun onClick(v: android.view.View) {
        when (v.id) {
            R.id.ll_new_friends -> start(NewFriendFragment())
            R.id.ll_my_family -> start(MyFamilyFragment())
            R.id.ll_my_teachers -> start(MyTeacherFragment())
            R.id.ll_my_groups -> start(GroupsFragment())
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the RxBus subscription registered under this fragment, so refresh events stop
        // arriving once the view is gone.
        RxBus.getInstance().removeSubscriptions(this)
    }

}
