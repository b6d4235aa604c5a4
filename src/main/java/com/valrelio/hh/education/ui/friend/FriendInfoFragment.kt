/*
 * Shows one user's profile header and, when allowed, a paged timeline of their posts, with actions
 * to message, add, reclassify or delete the friend and to like, comment on or reply to posts.
 * initView reads the arguments and wires clicks, and onEnterAnimationEnd asks the view model for
 * the user. Each result comes back through a callback bound in observeData: the user-info callback
 * fills the header, sets relationType and starts the first timeline load, and the list callback
 * merges pages into dynamicList. Clicks in the timeline set selectedDynamic and replyTarget, which
 * the reply submit and the reply result both read. isLoadingMore decides whether an arriving page
 * is appended or replaces the list.
 */
package com.valrelio.hh.education.ui.friend

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.valrelio.hh.education.R
import com.valrelio.hh.education.UserDataManager
import com.valrelio.hh.education.adapter.DynamicTimelineAdapter
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.model.DynamicListEntity
import com.valrelio.hh.education.model.DynamicReplyEntity
import com.valrelio.hh.education.model.MultiPageEntity
import com.valrelio.hh.education.model.UserInfoEntity
import com.valrelio.hh.education.ui.chat.ChatHomeFragment
import com.valrelio.hh.education.widget.FlingAppBarLayout
import com.valrelio.hh.education.widget.FriendClassifyDialog
import com.renvafen.adapter.recyclerview.wrapper.EmptyWrapper
import com.renvafen.utils.DensityUtils
import com.renvafen.utils.UIUtils
import com.renvafen.utils.ImageLoader
import com.renvafen.adapter.recyclerview.wrapper.LoadMoreWrapper
import com.renvafen.utils.Logger
import com.renvafen.utils.ToastUtils
import com.renvafen.utils.ViewUtils
import com.renvafen.widget.ActionPopup
import com.renvafen.widget.AppTitleBar
import com.renvafen.widget.MessageDialog

/**
 * 好友信息
 */
class FriendInfoFragment : MVVMFragment<FriendViewModel>(), View.OnClickListener {

    private var userId: String? = null
    private var easeId: String? = null
    /**
     * Taken from the arguments: 1 or 2 shows the tag label (1 picks the family label, anything
     * else the teacher label), and any other value hides the tag.
     */
    private var friendType: Int = 0
    /**
     * Set after the first user-info delivery, so a later delivery never starts a second first-page
     * load.
     */
    private var userInfoLoaded = false
    private var dynamicAdapter: DynamicTimelineAdapter? = null
    private var wrapperAdapter: LoadMoreWrapper? = null
    /**
     * When true, a non-empty page is appended to dynamicList and an empty page marks the end of
     * the data; when false, the result replaces the list.
     */
    private var isLoadingMore = false
    private var popupMenu: ActionPopup? = null
    private var classifyDialog: FriendClassifyDialog? = null
    /**
     * Post the reply bar is aimed at; set by comment and reply clicks and still read when the
     * reply result arrives.
     */
    private var selectedDynamic: DynamicListEntity? = null
    /**
     * Null means a comment on the post itself; otherwise the reply being answered, whose fromId
     * and ansId go into sendReply.
     */
    private var replyTarget: DynamicReplyEntity? = null
    /**
     * 1 means the action button opens chat and 2 means it sends a friend request; it stays 0 until
     * user info arrives, and then the button does nothing.
     */
    private var relationType: Int = 0
    /**
     * The same list instance is handed to the adapter, so it is changed in place and the adapter
     * is notified rather than replaced.
     */
    private val dynamicList = ArrayList<DynamicListEntity>()
    /**
     * Page sent with the next request; each non-empty result overwrites it with its loadMorePage.
     */
    private var page = 1

    override fun getLayoutId(): Int {
        return R.layout.fragment_friend_info
    }

    override fun initView(savedInstanceState: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)
        view?.findViewById<AppTitleBar>(R.id.title_bar)?.setLeftLayoutClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                pop()
            }
        })
        // Keys match the bundles built by callers, such as onUserClick below; a missing
        // friend_type reads as 0.
        userId = arguments.getString("user_id")
        easeId = arguments.getString("ease_id")
        friendType = arguments.getInt("friend_type")

        view?.findViewById<AppTitleBar>(R.id.title_bar)?.setRightImage3ClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showPopupMenu(v!!)
            }
        })
        view?.findViewById<TextView>(R.id.tv_fiend_action)?.setOnClickListener(this)
        view?.findViewById<TextView>(R.id.tv_reply_submit)?.setOnClickListener(this)
        // On one's own profile there is no one to message or add, so the action button is hidden.
        if (userId == UserDataManager.getUserId()) {
            view?.findViewById<TextView>(R.id.tv_fiend_action)?.visibility = View.GONE
        }
    }

    override fun createPresenter(): FriendViewModel {
        return FriendViewModel(mContext)
    }

    override fun observeData() {
        super.observeData()

        // Fills the header, then decides whether the timeline may be shown for this relation.
        bindCallback(presenter?.getUserInfo(), object : Callback<UserInfoEntity> {
            override fun accept(data: UserInfoEntity) {
                ImageLoader.loadImage(mContext, view?.findViewById<ImageView>(R.id.iv_user_avatar), data.headImage, R.drawable.ic_user_avatar_default)
                view?.findViewById<TextView>(R.id.tv_user_name)?.text = data.userName
                view?.findViewById<TextView>(R.id.tv_user_phone)?.text = data.phone
                val sex = data.sex
                // Sex 0 gets the female icon and 1 the male icon; any other value hides the icon,
                // even though an image is still set on the next line.
                if (sex == 0 || sex == 1) {
                    view?.findViewById<ImageView>(R.id.iv_user_sex)?.visibility = View.VISIBLE
                } else {
                    view?.findViewById<ImageView>(R.id.iv_user_sex)?.visibility = View.GONE
                }
                view?.findViewById<ImageView>(R.id.iv_user_sex)?.setImageResource(if (sex == 0) R.drawable.ic_friend_female else R.drawable.ic_friend_male)
                if (friendType in 1..2) {
                    view?.findViewById<TextView>(R.id.tv_user_tag)?.visibility = View.VISIBLE
                } else {
                    view?.findViewById<TextView>(R.id.tv_user_tag)?.visibility = View.GONE
                }
                view?.findViewById<TextView>(R.id.tv_user_tag)?.text = if (friendType == 1) "家人" else "老师"
                // The classify icon is only added for friends; nothing here removes it for
                // non-friends.
                if (data.isFriend == true) {
                    view?.findViewById<AppTitleBar>(R.id.title_bar)?.setRightImage3Resource(R.drawable.ic_title_bar_friend_classify)
                }
                view?.findViewById<TextView>(R.id.tv_fiend_action)?.text = if (data.isFriend == true) "发消息" else "加好友"
                relationType = if (data.isFriend == true) 1 else 2

                // A stranger's timeline is hidden behind the empty text and never loaded; for
                // friends or oneself the first page loads only on the first delivery.
                if (userId != UserDataManager.getUserId() && data.isFriend != true) {
                    view?.findViewById<RecyclerView>(R.id.rv_friend_circle)?.visibility = View.GONE
                    view?.findViewById<TextView>(R.id.tv_dynamic_empty)?.visibility = View.VISIBLE
                } else if (!userInfoLoaded) {
                    loadDynamics()
                }
                userInfoLoaded = true
            }
        })

        // Four cases: a non-empty first load replaces the list and re-enables load-more, a
        // non-empty load-more appends, an empty load-more ends paging, and an empty first load
        // clears the list so the empty view shows. For example, page 1 returns 10 posts with
        // loadMorePage 2, so page becomes 2 for the next request.
        bindCallback(presenter?.getDynamicList(), object : Callback<MultiPageEntity<DynamicListEntity>> {
            override fun accept(data: MultiPageEntity<DynamicListEntity>) {
                val list: List<DynamicListEntity>? = data.list
                if (list != null && list.isNotEmpty()) {
                    page = data.loadMorePage
                    if (isLoadingMore) {
                        dynamicList.addAll(list)
                    } else {
                        dynamicList.clear()
                        dynamicList.addAll(list)
                        wrapperAdapter?.setHasMoreData()
                    }
                    setupDynamicList(dynamicList)
                } else if (isLoadingMore) {
                    wrapperAdapter?.setNoMoreData()
                } else {
                    dynamicList.clear()
                    setupDynamicList(dynamicList)
                }
            }
        })

        // Shows the tag with the new type whatever friendType was, so a hidden tag appears after
        // reclassifying.
        bindCallback(presenter?.getFriendTypeResult(), object : Callback<Int> {
            override fun accept(data: Int) {
                mActivity.hideLoading()
                view?.findViewById<TextView>(R.id.tv_user_tag)?.visibility = View.VISIBLE
                view?.findViewById<TextView>(R.id.tv_user_tag)?.text = if (data == 1) "家人" else "老师"
            }
        })

        // The data is the adapter position; the like is toggled locally rather than by reloading.
        // For example, like true with likeCount 5 becomes false with 4, and like null or false
        // with 5 becomes true with 6.
        bindCallback(presenter?.getLikeResult(), object : Callback<Int> {
            override fun accept(data: Int) {
                val item = dynamicAdapter?.getItem(data)
                val like = item?.like
                var likeCount = item?.likeCount ?: 0
                item?.like = like != true
                item?.likeCount = if (like == true) likeCount - 1 else likeCount + 1
                mActivity.hideLoading()
                wrapperAdapter?.notifyItemChanged(data)
            }
        })

        bindCallback(presenter?.getReplyResult(), object : Callback<DynamicReplyEntity> {
            override fun accept(data: DynamicReplyEntity) {
                mActivity.hideLoading()
                // The new reply is appended to the selected post's reply list, which is created if
                // null, so it shows without a reload.
                selectedDynamic?.commentCount = (selectedDynamic?.commentCount ?: 0) + 1
                (selectedDynamic?.list ?: ArrayList<DynamicReplyEntity>().also { selectedDynamic?.list = it }).add(data)
                wrapperAdapter?.notifyDataSetChanged()
                view?.findViewById<EditText>(R.id.et_reply_content)?.text?.clear()
            }
        })

        // Once the friend is deleted this screen has nothing left to show, so it closes.
        bindCallback(presenter?.getDeleteResult(), object : Callback<Any> {
            override fun accept(data: Any?) {
                mActivity.hideLoading()
                ToastUtils.show(mContext, "好友删除成功")
                pop()
            }
        })

        // Result of addFriend; it only confirms that the request was sent.
        bindCallback(presenter?.objectData, object : Callback<Any> {
            override fun accept(data: Any?) {
                mActivity.hideLoading()
                ToastUtils.show(mContext, "已发送好友请求，等待对方同意")
            }
        })

        bindCallback(presenter?.stringData, object : Callback<String> {
            override fun accept(data: String) {
                mActivity.hideLoading()
                // A server message also marks the load-more as failed, so it does not stay
                // mid-load.
                wrapperAdapter?.setLoadMoreFailed()
                ToastUtils.show(mContext, data)
            }
        })
    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        // The user request starts only after the enter animation, and everything else on the
        // screen follows from its result.
        presenter?.loadUserByEaseId(easeId)
    }

    override fun onClick(v: View) {
        when (v.id) {
            // When relationType is still 0 neither branch runs.
            R.id.tv_fiend_action -> when (relationType) {
                1 -> {
                    val bundle = Bundle()
                    bundle.putString("ease_id", easeId)
                    start(ChatHomeFragment.newInstance(bundle))
                }
                2 -> {
                    mActivity.showLoading()
                    presenter?.addFriend(easeId)
                }
            }
            // Content is trimmed, and blank input sends nothing. The post author receives a
            // comment, and a reply goes to replyTarget.fromId with its ansId. The bar is hidden at
            // once, before the result, and that clears replyTarget but not selectedDynamic.
            R.id.tv_reply_submit -> {
                val content = view?.findViewById<EditText>(R.id.et_reply_content)?.text?.toString()?.trim()
                if (content?.isNotEmpty() == true) {
                    mActivity.showLoading()
                    presenter?.sendReply(selectedDynamic?.circleId, if (replyTarget == null) selectedDynamic?.userId else replyTarget?.fromId, content, replyTarget?.ansId)
                    hideReplyBar()
                }
            }
        }
    }

    /**
     * Requests the current page value, which the previous result set to its loadMorePage.
     */
    override fun loadNextPage() {
        super.loadNextPage()
        isLoadingMore = true
        Logger.i("正在加载第: ${page}页数据.........")
        loadDynamics()
    }

    /**
     * The popup and its item listeners are built on the first call and reused after that.
     */
    private fun showPopupMenu(anchor: View) {
        if (popupMenu == null) {
            val popupView = UIUtils.inflate(mContext, R.layout.dialog_friend_menu)
            ViewUtils.measure(popupView)
            popupMenu = ActionPopup(mContext)
                    .setContentView(popupView)
                    .setArrowDrawable(R.drawable.ic_popup_arrow_up)
                    .setArrowPosition(2)
                    .setAnimStyle(1)
                    .setMarginX(DensityUtils.dp2px(12))
                    .setMarginY(DensityUtils.dp2px(8))
            popupView.findViewById<LinearLayout>(R.id.ll_friend_classify).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    popupMenu?.dismiss()
                    // The classify dialog is built once, and its choice is sent with userId; the
                    // result is shown by the friend-type callback.
                    if (classifyDialog == null) {
                        classifyDialog = FriendClassifyDialog(mContext)
                                .build()
                                .setListener(object : FriendClassifyDialog.ClassifyListener {
                                    override fun onClassifySelected(data: Int) {
                                        mActivity?.showLoading()
                                        presenter?.updateFriendType(userId, data)
                                    }
                                })
                    }
                    classifyDialog?.show()
                }
            })
            popupView.findViewById<LinearLayout>(R.id.ll_friend_delete).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    popupMenu?.dismiss()
                    // A new confirmation dialog is built on every delete click, and the delete
                    // request is sent only on confirm.
                    MessageDialog(mContext)
                            .builder()
                            .setTitle("提示")
                            .setMessage("是否确认删好友")
                            .setNegativeButton(getString(R.string.cancel), null)
                            .setPositiveButton(getString(R.string.confirm), object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    mActivity.showLoading()
                                    presenter?.deleteFriend(userId, easeId)
                                }
                            })
                            .show()
                }
            })
        }
        popupMenu?.showAt(requireView(), anchor)
        popupMenu?.setBackgroundAlpha(0.5f)
    }

    private fun loadDynamics() {
        // For one's own profile the literal "0" is sent in place of the user id.
        presenter?.loadUserDynamic(if (userId == UserDataManager.getUserId()) "0" else userId, null, page)
    }

    /**
     * The first call builds the chain DynamicTimelineAdapter, then EmptyWrapper, then the
     * load-more wrapper, and attaches the listeners; later calls only notify, since the adapter
     * already holds dynamicList.
     */
    private fun setupDynamicList(entities: ArrayList<DynamicListEntity>) {
        if (dynamicAdapter == null) {
            dynamicAdapter = DynamicTimelineAdapter(mContext, entities, R.layout.recycler_item_friend_dynamic)
            view?.findViewById<RecyclerView>(R.id.rv_friend_circle)?.layoutManager = LinearLayoutManager(mContext)
            val adapter = object : EmptyWrapper(mContext, dynamicAdapter!!) {
                override fun onBindEmptyView(emptyView: View) {
                    super.onBindEmptyView(emptyView)
                    emptyView.findViewById<TextView>(R.id.tv_empty_title).text = "暂无动态"
                }
            }
            adapter.setEmptyView(R.layout.view_loading_data_empty)

            // All later notifications go through wrapperAdapter, the adapter the RecyclerView
            // actually holds.
            wrapperAdapter = createLoadMoreWrapper(adapter, view?.findViewById(R.id.rv_friend_circle))
            view?.findViewById<RecyclerView>(R.id.rv_friend_circle)?.adapter = wrapperAdapter

            dynamicAdapter?.setListener(object : DynamicTimelineAdapter.TimelineActionListener {
                // Opens the reply bar for a plain comment and collapses the app bar. 400 ms later
                // it scrolls so the clicked view's top meets the bar's top: with the view at y 900
                // and the bar at y 700 it scrolls 200 down.
                override fun onCommentClick(commentView: View, data: DynamicListEntity) {
                    view?.findViewById<LinearLayout>(R.id.ll_issue_reply)?.visibility = View.VISIBLE
                    view?.findViewById<EditText>(R.id.et_reply_content)?.hint = "评论"
                    showSoftInput(view?.findViewById(R.id.et_reply_content))
                    view?.findViewById<FlingAppBarLayout>(R.id.appbar_layout)?.setExpanded(false)
                    // The offset is measured in the delayed runnable, so it uses positions after
                    // the bar is shown and the app bar collapse starts.
                    view?.findViewById<LinearLayout>(R.id.ll_issue_reply)?.postDelayed(object : Runnable {
                        override fun run() {
                            val y = getScreenY(commentView)
                            val offset = y - getScreenY(view?.findViewById<LinearLayout>(R.id.ll_issue_reply)!!)
                            view?.findViewById<RecyclerView>(R.id.rv_friend_circle)?.smoothScrollBy(0, offset, DecelerateInterpolator())
                        }
                    }, 400)
                    selectedDynamic = data
                    replyTarget = null
                }

                // Aligns the bottom of the clicked reply with the bar's top instead: with the
                // reply at y 800, height 60 and the bar at 700, the offset is 160.
                override fun onReplyClick(replyView: View, data: DynamicListEntity, replyData: DynamicReplyEntity) {
                    view?.findViewById<LinearLayout>(R.id.ll_issue_reply)?.visibility = View.VISIBLE
                    view?.findViewById<EditText>(R.id.et_reply_content)?.hint = "回复" + replyData.fromName + ':'
                    showSoftInput(view?.findViewById(R.id.et_reply_content))
                    view?.findViewById<FlingAppBarLayout>(R.id.appbar_layout)?.setExpanded(false)
                    view?.findViewById<LinearLayout>(R.id.ll_issue_reply)?.postDelayed(object : Runnable {
                        override fun run() {
                            val y = getScreenY(replyView)
                            val viewBottom = y + replyView.height
                            val offset = viewBottom - getScreenY(view?.findViewById<LinearLayout>(R.id.ll_issue_reply)!!)
                            view?.findViewById<RecyclerView>(R.id.rv_friend_circle)?.smoothScrollBy(0, offset, DecelerateInterpolator())
                        }
                    }, 400)
                    selectedDynamic = data
                    replyTarget = replyData
                }

                // The position is passed along so the like result can update this row.
                override fun onLikeClick(data: DynamicListEntity, position: Int) {
                    mActivity.showLoading()
                    presenter?.likeDynamic(data, position)
                }

                // Opens a new profile screen; no friend_type is put in the bundle, so the tag
                // there starts hidden.
                override fun onUserClick(userId: String?, easeId: String?) {
                    val bundle = Bundle()
                    bundle.putString("user_id", userId)
                    bundle.putString("ease_id", easeId)
                    start(FriendInfoFragment.newInstance(bundle))
                }
            })
            // Any touch on the list closes the reply bar; returning false leaves scrolling and
            // clicks to the list.
            view?.findViewById<RecyclerView>(R.id.rv_friend_circle)?.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    hideReplyBar()
                    return false
                }
            })
        } else {
            wrapperAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Index 1 of the location array is the view's top edge in screen coordinates.
     */
    private fun getScreenY(view: View): Int {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return location[1]
    }

    /**
     * Acts only while the bar is visible, so repeated touch events do not clear the state or hide
     * the keyboard again.
     */
    private fun hideReplyBar() {
        if (view?.findViewById<LinearLayout>(R.id.ll_issue_reply)?.visibility == View.VISIBLE) {
            view?.findViewById<LinearLayout>(R.id.ll_issue_reply)?.visibility = View.GONE
            clearReplyState()
        }
    }

    private fun clearReplyState() {
        // selectedDynamic is kept: the reply result adds the new reply to it.
        replyTarget = null
        hideSoftInput()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Callers put user_id, ease_id and, optionally, friend_type in the bundle; initView reads
         * them.
         */
        fun newInstance(bundle: Bundle): FriendInfoFragment {
            val fragment = FriendInfoFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
