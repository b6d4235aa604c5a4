/*
 * Lists the message types with a divider and opens a MsgListFragment for the tapped type, passing
 * its msgType as "message_type". Types load once the enter animation ends and arrive through the
 * type LiveData, whose callback replaces msgTypes and builds or refreshes the adapter. The right
 * title asks to mark every message read; afterwards objectData triggers a fresh load of the types,
 * while stringData reports failures as a toast.
 */
package com.valrelio.hh.education.ui.message

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.valrelio.hh.education.R
import com.valrelio.hh.education.adapter.MsgTypeAdapter
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.model.MsgTypeEntity
import com.valrelio.hh.education.widget.DividerItemDecoration
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.utils.ToastUtils
import com.renvafen.widget.MessageDialog
import kotlinx.android.synthetic.main.fragment_my_msg.*

class MyMsgFragment : MVVMFragment<MessageModel>() {

    // Holds the latest type list; it is the list handed to the adapter when it is first built.
    private val msgTypes by lazy { ArrayList<MsgTypeEntity>() }

    private var myMsgAdapter: MsgTypeAdapter? = null

    override fun observeData() {
        super.observeData()
        bindCallback(presenter?.getMessageTypeLiveData(), object : Callback<List<MsgTypeEntity>> {
            override fun accept(list: List<MsgTypeEntity>?) {
                // The old list is always cleared, so a null answer leaves an empty list and still
                // reaches setupAdapter.
                msgTypes.clear()
                list?.let {
                    msgTypes.addAll(it)
                }
                setupAdapter(msgTypes)
            }
        })

        // On objectData the loading from the mark-read confirmation is hidden and the types are
        // fetched again so the list reflects the change.
        bindCallback(presenter?.objectData, object : Callback<Any?> {
            override fun accept(t: Any?) {
                mActivity.hideLoading()
                presenter?.loadMessageTypes()
            }
        })

        bindCallback(presenter?.stringData, object : Callback<String?> {
            override fun accept(msg: String?) {
                mActivity.hideLoading()
                ToastUtils.show(context, msg)
            }
        })
    }

    override fun createPresenter(): MessageModel {
        return MessageModel(context)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_my_msg
    }

    override fun initView(savedInstanceState: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)
        title_bar.setLeftLayoutClickListener(View.OnClickListener { v: View ->
            pop()
        })
        title_bar.setRightTitleClickListener(View.OnClickListener {
            MessageDialog(context)
                .builder().setTitle("提示").setMessage("确认将所有消息设为已读?")
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.confirm), View.OnClickListener {
                    mActivity.showLoading()
                    presenter?.markAllMessagesRead()
                }).show()
        })
    }


    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        // The first load waits for the enter animation to end.
        presenter?.loadMessageTypes()
    }


    // Only the first call creates the adapter, layout manager, divider and click listener; adding
    // the decoration again would stack dividers, so later calls only notify the adapter.
    private fun setupAdapter(data: ArrayList<MsgTypeEntity>) {
        if (myMsgAdapter == null) {
            myMsgAdapter = MsgTypeAdapter(context, data, R.layout.recycler_item_my_message)
            rv_my_msg.layoutManager = LinearLayoutManager(context)
            rv_my_msg.addItemDecoration(
                DividerItemDecoration(
                    mActivity,
                    LinearLayoutManager.HORIZONTAL,
                    1,
                    mActivity.resources.getColor(R.color.line_color)
                )
            )
            rv_my_msg.adapter = myMsgAdapter

            myMsgAdapter?.setOnItemClickListener(object : CommonAdapter.OnItemClickListener {
                override fun onItemClick(v: View?, position: Int) {
                    // entity is null if the adapter is, and the type then falls back to 1, the
                    // same default MsgListFragment uses before reading its arguments.
                    val entity = myMsgAdapter?.getItem(position)
                    val bundle = Bundle()
                    bundle.putInt("message_type", entity?.msgType ?: 1)
                    start(MsgListFragment.newInstance(bundle))
                }
            })
        } else {
            myMsgAdapter?.notifyDataSetChanged()
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
