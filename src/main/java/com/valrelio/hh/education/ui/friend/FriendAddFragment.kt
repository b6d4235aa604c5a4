/*
 * Searches for a user by keyword, shows the result as a tappable card and sends a friend request
 * from that card. The keyboard search action calls presenter.findUser. The getUserInfo stream then
 * fills the card and stores the entity in userInfo, which the card's click handler reads. Tapping
 * the card refuses the current user and existing friends, and otherwise calls addFriend. Success
 * arrives on objectData, and messages arrive on stringData. The loading overlay is shown before
 * each request and hidden in each of the three callbacks.
 */
package com.valrelio.hh.education.ui.friend

import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import com.valrelio.hh.education.R
import com.valrelio.hh.education.UserDataManager
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.model.UserInfoEntity
import com.jakewharton.rxbinding2.widget.RxTextView
import com.renvafen.utils.ToastUtils
import com.renvafen.utils.ImageLoader
import kotlinx.android.synthetic.main.fragment_friend_add.*

class FriendAddFragment : MVVMFragment<FriendViewModel>() {

    // Holds the latest search result; it stays null until the first getUserInfo callback.
    private var userInfo: UserInfoEntity? = null

    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        showSoftInput(et_search_friend)
    }

    override fun initView(savedInstanceState: Bundle?) {

        setStatusBarColor(R.color.title_bar_color)
        title_bar.setLeftLayoutClickListener(View.OnClickListener { pop() })

        // Only the IME search action with non-blank text starts a search, e.g. "  tom " is sent as
        // "tom" and "   " is ignored.
        RxTextView.editorActionEvents(et_search_friend)
                .subscribe {
                    if (it.actionId() == EditorInfo.IME_ACTION_SEARCH) {
                        val key = et_search_friend.text.toString().trim()
                        if (key.isNotEmpty()) {
                            hideSoftInput()
                            mActivity.showLoading()
                            presenter?.findUser(key)
                        }
                    }
                }

        ll_user_info.setOnClickListener {
            val easeId = userInfo?.easeId
            // Before any search result arrives, userInfo is null, so easeId is null too.
            if (UserDataManager.getCurrentUser().easeId == easeId) {
                ToastUtils.show(context, "不能添加自己哦")
                return@setOnClickListener
            }
            // A null result or null flag counts as not yet a friend.
            val isFriend = userInfo?.isFriend ?: false
            if (isFriend) {
                ToastUtils.show(context, "你们已经是好友了")
                return@setOnClickListener
            }

            mActivity.showLoading()
            presenter?.addFriend(easeId)
        }

    }


    override fun getLayoutId(): Int = R.layout.fragment_friend_add

    override fun createPresenter() = buildFriendPresenter()

    override fun observeData() {
        super.observeData()

        // userInfo is assigned after the card is filled, so later taps use the most recent search
        // result.
        bindCallback(presenter?.getUserInfo(), object : Callback<UserInfoEntity> {
            override fun accept(entity: UserInfoEntity) {
                mActivity.hideLoading()
                ll_user_info.visibility = View.VISIBLE
                ImageLoader.loadImage(context, iv_user_avatar, entity.headImage, R.drawable.ic_user_avatar_default)
                tv_user_name.text = entity.userName
                // Sex value 0 shows the female icon, and any other value shows the male icon.
                iv_user_sex.setImageResource(if (entity.sex == 0) R.drawable.ic_user_sex_female else R.drawable.ic_user_sex_male)
                tv_user_phone.text = entity.phone
                this@FriendAddFragment.userInfo = entity
            }
        })

        // The request succeeded, so the screen closes after the toast.
        bindCallback(presenter?.objectData, object : Callback<Any> {
            override fun accept(any: Any?) {
                mActivity.hideLoading()
                ToastUtils.show(context, "已发送好友请求，等待对方同意")
                pop()
            }
        })

        // The string is shown as a toast and the screen stays open, so the user can search again.
        bindCallback(presenter?.stringData, object : Callback<String> {
            override fun accept(string: String) {
                mActivity.hideLoading()
                ToastUtils.show(context, string)
            }
        })
    }


    // Each call creates a new FriendViewModel bound to this fragment's context.
    protected fun buildFriendPresenter(): FriendViewModel {
        return FriendViewModel(context)
    }

}
