/*
 * Shows a group's whole member list as a 5-column grid, with no cap on its size. After the enter
 * animation, the presenter is asked for the member ids of the group and owner passed in the
 * arguments. The result is shown with an "add_member" cell appended. Tapping a member opens their
 * profile, and tapping that cell opens the contact picker. A "group_member_change" string on the
 * RxBus repeats the load, and that subscription is removed in onDestroyView.
 */
package com.valrelio.hh.education.ui.chat

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.view.View
import com.valrelio.hh.education.R
import com.valrelio.hh.education.adapter.GroupMemberAdapter
import com.valrelio.hh.education.base.BaseObserver
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.base.RxBus
import com.valrelio.hh.education.ui.friend.FriendInfoFragment
import com.hyphenate.easeui.utils.EaseUserUtils
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.utils.ToastUtils
import kotlinx.android.synthetic.main.fragment_group_member.*

class GroupMemberFragment : MVVMFragment<ChatPresenter>() {

    // Both ids come from the arguments in initView and are always passed together to
    // loadGroupMembers.
    private var groupId: String? = null
    private var ownerId: String? = null
    private var memberAdapter: GroupMemberAdapter? = null
    // Refilled in place on each load. It is also handed to the picker as "group_members", so it
    // includes the trailing "add_member" entry at that moment.
    private val memberIds = ArrayList<String>()

    companion object {
        fun newInstance(args: Bundle): GroupMemberFragment {
            val fragment = GroupMemberFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        mActivity.showLoading()
        // The member ids arrive in the getGroupMembers callback, and messages arrive on
        // stringData. Both callbacks hide the indicator shown here.
        presenter?.loadGroupMembers(groupId,ownerId)
    }

    override fun initView(savedInstanceState: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)
        title_bar.setLeftLayoutClickListener {
            pop()
        }
        groupId = arguments!!.getString("group_id")
        // The owner id can be null when the caller had not yet received its group.
        ownerId = arguments!!.getString("owner_id")
    }

    override fun createPresenter(): ChatPresenter {
        return ChatPresenter(mContext)
    }

    override fun observeData() {

        super.observeData()
        bindCallback(presenter?.getGroupMembers(), object : Callback<ArrayList<String>> {
            override fun accept(t: ArrayList<String>?) {
                mActivity.hideLoading()
                memberIds.clear()
                // A null or empty result leaves only the placeholder, so the grid always has at
                // least one cell.
                if (null != t && t.isNotEmpty()) {
                    memberIds.addAll(t)
                }
                // Unlike the detail screen, the list is not capped. For example, 30 ids give 31
                // cells in 7 rows.
                memberIds.add("add_member")
               setupMemberList(memberIds)
            }
        })
        bindCallback(presenter?.stringData, object : Callback<String> {
            override fun accept(t: String?) {
                mActivity.hideLoading()
                ToastUtils.show(mContext, t)
            }
        })
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_group_member
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Without this removal, "group_member_change" would keep triggering loads after the view
        // is destroyed.
        RxBus.getInstance().removeSubscriptions(this)
    }

    override fun registerEvents() {
        super.registerEvents()
        RxBus.getInstance().addSubscription(this,
                RxBus.getInstance().toObservable<String>(String::class.java)
                        .subscribeWith(object : BaseObserver<String>() {
                            override fun consume(action: String) {
                                when (action) {
                                    "group_member_change" -> {
                                        // The reload runs without the loading indicator. The
                                        // result still lands in the getGroupMembers callback.
                                        presenter?.loadGroupMembers(groupId, ownerId)
                                    }
                                }
                            }
                        }))
    }

    // The first call creates the adapter, the grid and the click listener. Later calls only notify
    // the adapter, because memberIds was changed in place.
    private fun setupMemberList(list: ArrayList<String>) {
        if (null == memberAdapter) {
            memberAdapter = GroupMemberAdapter(mContext, list, R.layout.recycler_item_group_member)
            val layoutManager = GridLayoutManager(mContext, 5)
            rv_group_member?.layoutManager = layoutManager
            rv_group_member?.adapter = memberAdapter
            memberAdapter?.setOnItemClickListener(object : CommonAdapter.OnItemClickListener {
                override fun onItemClick(view: View?, position: Int) {
                    val easeId = memberAdapter?.getItem(position)
                    // the trailing placeholder item opens the contact picker
                    if (easeId == "add_member") {
                        val pickArg = Bundle()
                        pickArg.putInt("pick_type", 1)
                        pickArg.putString("group_id", groupId)
                        // The same list object backs the grid, so the picker receives every loaded
                        // id followed by "add_member".
                        pickArg.putStringArrayList("group_members", memberIds)
                        start(ContactPickFragment.newInstance(pickArg))
                    } else {
                        val contactArgs = Bundle()
                        contactArgs.putString("user_id", EaseUserUtils.easeId2UserId(easeId))
                        contactArgs.putString("ease_id", easeId)
                        start(FriendInfoFragment.newInstance(contactArgs))
                    }
                }

            })
        } else {
            memberAdapter?.notifyDataSetChanged()
        }
    }

}
