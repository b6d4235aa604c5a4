/*
 * Shows one chat group's details and the actions on it. Once the enter animation ends, the
 * presenter loads the group. The getLoadedGroup callback fills the name, the creation label, the
 * member count and a 5-column grid. The owner's ease id decides whether the edit icon shows and
 * whether the action button dismisses or leaves the group. Each action that calls the presenter
 * first shows the activity's loading indicator, and each presenter callback hides it again. A
 * "group_member_change" string on the RxBus reloads the group. The subscription is dropped in
 * onDestroyView.
 */
package com.valrelio.hh.education.ui.chat

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.view.View
import com.valrelio.hh.education.R
import com.valrelio.hh.education.UserDataManager
import com.valrelio.hh.education.adapter.GroupMemberAdapter
import com.valrelio.hh.education.base.BaseObserver
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.base.RxBus
import com.valrelio.hh.education.ui.friend.FriendInfoFragment
import com.hyphenate.chat.EMGroup
import com.hyphenate.easeui.utils.EaseUserUtils
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.utils.ToastUtils
import com.renvafen.widget.InputDialog
import com.renvafen.widget.MessageDialog
import kotlinx.android.synthetic.main.fragment_group_detail.*

class GroupDetailFragment : MVVMFragment<ChatPresenter>(), View.OnClickListener {

    // Read from the arguments in initView. It is used by every presenter call here and handed on
    // to the chat, member, picker and profile screens.
    private var groupId: String? = null
    // Set only when a group load arrives. Until then it is null, so the owner checks in onClick
    // compare the current ease id against null.
    private var ownerId: String? = null
    // Created on the first setupMemberList call and reused by every later load.
    private var memberAdapter: GroupMemberAdapter? = null
    // The grid's data. It is cleared and refilled in place rather than replaced, because later
    // loads only call notifyDataSetChanged on the adapter built from it.
    private val memberIds = ArrayList<String>()
    // The owner and every member, for the contact picker.
    private val allMemberIds = ArrayList<String>()


    // The first call builds the adapter, the 5-column grid and the click listener. Every later
    // call only notifies the adapter that memberIds changed.
    private fun setupMemberList(list: ArrayList<String>) {
        if (null == memberAdapter) {
            memberAdapter = GroupMemberAdapter(mContext, list, R.layout.recycler_item_group_member)
            val layoutManager = GridLayoutManager(mContext, 5)
            rv_group_member?.layoutManager = layoutManager
            rv_group_member?.adapter = memberAdapter
            memberAdapter?.setOnItemClickListener(object : CommonAdapter.OnItemClickListener {
                override fun onItemClick(view: View?, position: Int) {
                    // The item is an ease id. With the owner, 13 members and the placeholder,
                    // positions 0 to 13 are people and position 14 is "add_member".
                    val easeId = memberAdapter?.getItem(position)
                    // the trailing placeholder item opens the contact picker
                    if (easeId == "add_member") {
                        val pickArg = Bundle()
                        pickArg.putInt("pick_type", 1)
                        pickArg.putString("group_id", groupId)
                        // The whole member list, so every member starts checked and locked in the
                        // picker.
                        pickArg.putStringArrayList("group_members", allMemberIds)
                        start(ContactPickFragment.newInstance(pickArg))
                    } else {
                        val contactArgs = Bundle()
                        // The profile screen gets both ids: the user id derived from the ease id
                        // by EaseUserUtils, and the ease id itself.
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

    companion object {
        fun newInstance(args: Bundle): GroupDetailFragment {
            val fragment = GroupDetailFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        // Each presenter result below calls hideLoading, which closes this indicator.
        mActivity.showLoading()
        // The result arrives in the getLoadedGroup callback. A "group_member_change" event reloads
        // through this same call.
        presenter?.loadGroup(groupId)
    }

    override fun initView(savedInstanceState: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)
        title_bar.setLeftLayoutClickListener {
            pop()
        }
        // The `!!` throws if the fragment has no arguments bundle. A missing "group_id" key leaves
        // groupId null, and that null goes to the presenter calls.
        groupId = arguments!!.getString("group_id")
        iv_group_edit.setOnClickListener(this)
        ll_group_member.setOnClickListener(this)
        tv_group_action.setOnClickListener(this)
        tv_group_chat.setOnClickListener(this)
    }

    override fun createPresenter(): ChatPresenter {
        return ChatPresenter(mContext)
    }

    override fun observeData() {
        super.observeData()
        // A group load rebuilds every view that depends on the group and recomputes the
        // ownership-based controls.
        bindCallback(presenter?.getLoadedGroup(), object : Callback<EMGroup> {
            override fun accept(t: EMGroup?) {
                mActivity.hideLoading()
                tv_group_name.text = t?.groupName
                // The creation label is formatted from the group's extension value. The count
                // comes from memberCount, so it can exceed the number of cells the capped grid
                // shows.
                tv_create_time.text = String.format("创建时间%1\$s", t!!.extension)
                tv_member_count.text = String.format("当前成员%1\$s人", t.memberCount)
                // Both lists are rebuilt from scratch on each load, so a reload after
                // "group_member_change" does not duplicate entries.
                memberIds.clear()
                ownerId = t.owner
                // A null owner still adds an entry, an empty string, at position 0.
                memberIds.add(ownerId ?: "")
                val members = t.members
                allMemberIds.clear()
                allMemberIds.add(ownerId ?: "")
                if (members != null) allMemberIds.addAll(members)
                // owner, at most 13 members and the add button
                if (null != members && members.isNotEmpty()) {
                    // Example: 20 members give the owner, the first 13 members and "add_member",
                    // which is 15 cells in three rows of 5.
                    if (members.size > 13) {
                        memberIds.addAll(members.subList(0, 13))
                    } else {
                        memberIds.addAll(members)
                    }
                }
                memberIds.add("add_member")
                setupMemberList(memberIds)
                // The same ease-id comparison is made again in onClick to choose between
                // dismissing and leaving.
                iv_group_edit.visibility = if (UserDataManager.getEaseId() == ownerId) View.VISIBLE else View.GONE
                tv_group_action.text = if (UserDataManager.getEaseId() == ownerId) "解散该群" else "退出该群"
            }
        })
        // A rename result changes only the displayed name. The member data is untouched.
        bindCallback(presenter?.getRenamedGroupName(), object : Callback<String> {
            override fun accept(t: String?) {
                mActivity.hideLoading()
                tv_group_name.text = t
            }
        })
        // Any emission on objectData closes this screen. It is the only callback here that calls
        // pop.
        bindCallback(presenter?.objectData, object : Callback<Any> {
            override fun accept(t: Any?) {
                mActivity.hideLoading()
                pop()
            }
        })
        // Messages on stringData are shown as a toast, after the loading indicator is hidden.
        bindCallback(presenter?.stringData, object : Callback<String> {
            override fun accept(t: String?) {
                mActivity.hideLoading()
                ToastUtils.show(mContext, t)
            }
        })
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_group_detail
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removes the bus subscription added in registerEvents. Without this, events would keep
        // calling loadGroup after the view is gone.
        RxBus.getInstance().removeSubscriptions(this)
    }

    override fun registerEvents() {
        super.registerEvents()
        // Receives every String posted on the bus. Only "group_member_change" triggers an action,
        // and all other strings are ignored.
        RxBus.getInstance().addSubscription(this,
                RxBus.getInstance().toObservable<String>(String::class.java)
                        .subscribeWith(object : BaseObserver<String>() {
                            override fun consume(action: String) {
                                when (action) {
                                    "group_member_change" -> {
                                        presenter?.loadGroup(groupId)
                                    }
                                }
                            }
                        }))
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The confirmed text goes to renameGroup unchanged. No empty or length check is made
            // here.
            R.id.iv_group_edit -> InputDialog(mContext).builder().setNegativeButton(getString(R.string.cancel), null).setPositiveButton(getString(R.string.confirm), object : InputDialog.OnConfirmListener {
                override fun onConfirm(text: String) {
                    mActivity.showLoading()
                    presenter?.renameGroup(groupId, text)
                }

            }).show()
            R.id.tv_group_chat -> {
                val argBundle = Bundle()
                // Opens the chat screen with the group id as its ease_id and chat_type 2.
                argBundle.putString("ease_id", groupId)
                argBundle.putInt("chat_type", 2)
                start(ChatHomeFragment.newInstance(argBundle))
            }
            R.id.tv_group_action -> {
                // Before the group has loaded, ownerId is null, so this takes the leave branch
                // unless getEaseId also returns null.
                if (UserDataManager.getEaseId() == ownerId) {
                    MessageDialog(mContext).builder().setTitle("提示").setMessage("是否确认解散该群")
                            .setNegativeButton(getString(R.string.cancel), null).setPositiveButton(getString(R.string.confirm), object : View.OnClickListener {
                                override fun onClick(v: View?) {

                                    mActivity.showLoading()
                                    presenter?.dismissGroup(groupId)
                                }

                            }).show()
                } else {
                    MessageDialog(mContext).builder().setTitle("提示").setMessage("是否确认退出该群")
                            .setNegativeButton(getString(R.string.cancel), null).setPositiveButton(getString(R.string.confirm), object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    mActivity.showLoading()
                                    presenter?.leaveGroup(groupId)
                                }

                            }).show()

                }
            }

            // Passes the owner id along with the group id, because the member screen requests
            // members with both. The owner id is null if the group has not loaded yet.
            R.id.ll_group_member -> {
                val argBundle = Bundle()
                argBundle.putString("group_id", groupId)
                argBundle.putString("owner_id", ownerId)
                start(GroupMemberFragment.newInstance(argBundle))
            }
        }

    }
}
