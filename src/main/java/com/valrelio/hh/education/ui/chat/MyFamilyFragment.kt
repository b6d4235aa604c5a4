/*
 * Lists the user's contacts returned by loadFriendList(1) once the enter animation ends, and opens
 * a contact's info screen on tap. Each getFriends result replaces the whole friends list.
 * bindFriends creates the adapter over that same list on the first call and only notifies it
 * afterwards. Text from stringData is shown as a toast.
 */
package com.valrelio.hh.education.ui.chat

import android.os.Bundle
import com.valrelio.hh.education.R
import com.valrelio.hh.education.adapter.FriendListAdapter
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.model.FriendListEntity
import com.valrelio.hh.education.ui.friend.FriendInfoFragment
import com.renvafen.utils.ToastUtils
import kotlinx.android.synthetic.main.fragment_my_family.*

/**
 * 亲人列表
 */
class MyFamilyFragment : MVVMFragment<ChatPresenter>() {

    private var contactAdapter: FriendListAdapter? = null
    // Shared by reference with FriendListAdapter, so it is only cleared and refilled, never
    // replaced.
    private val friends = arrayListOf<FriendListEntity>()

    override fun getLayoutId(): Int = R.layout.fragment_my_family

    override fun initView(savedInstanceState: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)
        title_bar.setLeftLayoutClickListener { pop() }
    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        presenter?.loadFriendList(1)
    }

    override fun createPresenter() = createFamilyViewModel()

    override fun observeData() {
        super.observeData()
        bindCallback(presenter?.getFriends(), object : Callback<ArrayList<FriendListEntity>> {

            override fun accept(t: ArrayList<FriendListEntity>?) {
                // A null or empty result leaves the list empty, so the ListView shows
                // ll_empty_data in place of rows.
                friends.clear()
                if (!t.isNullOrEmpty())
                    friends.addAll(t.orEmpty())
                bindFriends(friends)
            }

        })

        bindCallback(presenter?.stringData, object : Callback<String> {

            override fun accept(t: String?) {
                ToastUtils.show(context, t)
            }

        })
    }

    protected fun createFamilyViewModel() = ChatPresenter(context)

    private fun bindFriends(friends: ArrayList<FriendListEntity>) {
        if (contactAdapter == null) {
            contactAdapter = FriendListAdapter(context, friends, R.layout.list_item_contacts)
            // Set before the adapter so the empty layout takes over whenever the adapter reports
            // no items.
            lv_contacts.emptyView = ll_empty_data
            lv_sidebar.setListView(lv_contacts)
            lv_contacts.adapter = contactAdapter
            lv_contacts.setOnItemClickListener { _, _, position, _ ->
                val friend = contactAdapter?.getItem(position)
                val args = Bundle()
                args.putString("user_id", friend?.userId)
                args.putString("ease_id", friend?.easeId)
                // A missing item or null type falls back to 0 so the int argument is always
                // present.
                args.putInt("friend_type", friend?.type ?: 0)
                start(FriendInfoFragment.newInstance(args))
            }
        } else {
            contactAdapter?.notifyDataSetChanged()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
