/*
 * Lets the user tick friends to create a group (any pick_type other than 1) or to add members to
 * an existing group (pick_type 1). After the enter animation it asks ChatPresenter for the friend
 * list. The getFriends observer refills friendList and calls setupAdapter, which builds or
 * refreshes a ContactPickAdapter that keeps one check flag per row. The right title button hands
 * that adapter to the presenter, and the observers for the created group, objectData and
 * stringData hide the loading indicator, then navigate or show a message.
 */
package com.valrelio.hh.education.ui.chat

import android.os.Bundle
import android.widget.AdapterView
import com.valrelio.hh.education.R
import com.valrelio.hh.education.adapter.ContactPickAdapter
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.model.FriendListEntity
import com.renvafen.utils.ToastUtils
import kotlinx.android.synthetic.main.fragment_contact_pick.*

/**
 * @Description： 选择联系人 (创建群组或添加群成员)
 */
class ContactPickFragment : MVVMFragment<ChatPresenter>() {

    // 1 adds to groupId, whose current members are in groupMembers; any other value creates a new
    // group.
    private var pickType: Int = 0
    // Ids already in the group; they are passed to the adapter's setCheckedIds, and tapping their
    // rows does nothing.
    private var groupMembers: ArrayList<String>? = null
    private var groupId: String? = null
    private var adapter: ContactPickAdapter? = null

    // The one list object handed to the adapter; it is cleared and refilled in place and never
    // replaced.
    private val friendList = ArrayList<FriendListEntity>()

    companion object {
        fun newInstance(args: Bundle): ContactPickFragment {
            val fragment = ContactPickFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Only the first call builds the adapter. Later calls only refresh it, since observeData refills
    // this same list object in place; a list of another size (the network's after a stale cached
    // one) builds it anew, since the adapter's check flags are sized once.
    private fun setupAdapter(friendList: ArrayList<FriendListEntity>) {
        // For example, a cached list of 20 and then a network list of 22 builds a new adapter,
        // while 22 followed by 22 only refreshes the existing one.
        if (adapter == null || adapter?.getCheckedFlags()?.size != friendList.size) {
            adapter = ContactPickAdapter(mContext, friendList, R.layout.list_item_contact_pick)
            lv_sidebar.setListView(lv_contacts)
            // Applied only when the adapter is built, so a same-size refresh keeps the user's
            // current ticks.
            if (pickType == 1) adapter?.setCheckedIds(groupMembers)
            lv_contacts.adapter = adapter
            lv_contacts.onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, i, l ->
                val entity = adapter?.getItem(i)
                val checkedFlags = adapter?.getCheckedFlags()
                // 已在群内的成员不可切换选中状态
                if (pickType == 1 && groupMembers?.contains(entity?.easeId) == true) return@OnItemClickListener
                // Flips the flag at position i in the list from getCheckedFlags(). A null flag
                // becomes false.
                adapter?.getCheckedFlags()?.set(i, checkedFlags?.get(i)?.not() ?: false)
                adapter?.notifyDataSetChanged()
            }
        } else adapter?.notifyDataSetChanged()
    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        // The result comes back through the getFriends observer in observeData.
        presenter?.loadFriendList(0)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_contact_pick
    }

    override fun initView(savedInstanceState: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)
        title_bar.setLeftLayoutClickListener {
            pop()
        }
        pickType = arguments.getInt("pick_type")
        groupId = arguments.getString("group_id")
        groupMembers = arguments.getStringArrayList("group_members")
        title_bar.setRightTitleClickListener {
            when (pickType) {
                1 -> {
                    // Loading is hidden by the createdGroup, objectData or stringData observer.
                    mActivity.showLoading()
                    presenter?.addMembers(adapter, groupId, groupMembers)
                }
                else -> {
                    mActivity.showLoading()
                    presenter?.createGroup(adapter)

                }
            }
        }
    }

    override fun observeData() {
        super.observeData()

        // A null or empty result empties the list, and setupAdapter rebuilds the adapter when the
        // size has changed.
        bindCallback(presenter?.getFriends(), Callback {
            friendList.clear()
            if (!it.isNullOrEmpty()) friendList.addAll(it)
            setupAdapter(friendList)
        })

        // startWithPop replaces this screen with the chat for the new group, passing its groupId
        // as "ease_id" and chat_type 2.
        bindCallback(presenter?.getCreatedGroup(), Callback { group ->
            mActivity.hideLoading()
            val bundle = Bundle()
            bundle.putString("ease_id", group.groupId)
            bundle.putInt("chat_type", 2)
            startWithPop(ChatHomeFragment.newInstance(bundle))
        })

        // Fires once members are added, and returns to the previous screen.
        bindCallback(presenter?.objectData, Callback {
            mActivity.hideLoading()
            pop()
        })

        // Shows the presenter's message as a toast and stays on this screen.
        bindCallback(presenter?.stringData, Callback {
            mActivity.hideLoading()
            ToastUtils.show(mContext, it)
        })
    }

    override fun createPresenter(): ChatPresenter {
        return ChatPresenter(mContext)
    }
}
