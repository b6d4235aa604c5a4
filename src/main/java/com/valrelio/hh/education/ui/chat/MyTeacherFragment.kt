/*
 * Lists the contacts returned by loadFriendList(2) once the enter animation ends, and opens a
 * contact's info screen on tap. Each getFriends result overwrites the whole teachers list.
 * bindTeachers attaches the adapter over that list the first time and later only notifies it.
 * Presenter text from stringData appears as a toast.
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
import kotlinx.android.synthetic.main.fragment_my_teacher.*

/**
 * 老师列表
 */
class MyTeacherFragment : MVVMFragment<ChatPresenter>() {

    private var teacherAdapter: FriendListAdapter? = null
    // FriendListAdapter keeps this exact list, so updates clear and refill it instead of assigning
    // a new one.
    private val teachers = arrayListOf<FriendListEntity>()

    override fun getLayoutId(): Int = R.layout.fragment_my_teacher

    override fun initView(savedInstanceState: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)
        title_bar.setLeftLayoutClickListener { pop() }
    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        // Loading waits for the end of the enter animation, and passes 2 where MyFamilyFragment
        // passes 1.
        presenter?.loadFriendList(2)
    }

    override fun createPresenter() = createTeacherViewModel()

    override fun observeData() {
        super.observeData()
        bindCallback(presenter?.getFriends(), object : Callback<ArrayList<FriendListEntity>> {

            override fun accept(t: ArrayList<FriendListEntity>?) {
                // Clearing first means a null or empty answer empties the screen, and lv_contacts
                // then shows ll_empty_data.
                teachers.clear()
                if (!t.isNullOrEmpty())
                    teachers.addAll(t.orEmpty())
                bindTeachers(teachers)
            }

        })

        bindCallback(presenter?.stringData, object : Callback<String> {

            override fun accept(t: String?) {
                ToastUtils.show(context, t)
            }

        })
    }

    protected fun createTeacherViewModel() = ChatPresenter(context)

    private fun bindTeachers(teachers: ArrayList<FriendListEntity>) {
        if (teacherAdapter == null) {
            teacherAdapter = FriendListAdapter(context, teachers, R.layout.list_item_contacts)
            lv_contacts.emptyView = ll_empty_data
            lv_sidebar.setListView(lv_contacts)
            lv_contacts.adapter = teacherAdapter
            // Tapping a row passes user_id, ease_id and friend_type to FriendInfoFragment, with
            // friend_type defaulting to 0 when the item or its type is null.
            lv_contacts.setOnItemClickListener { _, _, position, _ ->
                val friend = teacherAdapter?.getItem(position)
                val args = Bundle()
                args.putString("user_id", friend?.userId)
                args.putString("ease_id", friend?.easeId)
                args.putInt("friend_type", friend?.type ?: 0)
                start(FriendInfoFragment.newInstance(args))
            }
        } else {
            teacherAdapter?.notifyDataSetChanged()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
