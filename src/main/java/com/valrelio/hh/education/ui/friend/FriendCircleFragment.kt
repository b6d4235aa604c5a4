/*
 * Shows a feed of posts under a collapsible header that holds the current user's cover image, name
 * and avatar, and lets the user refresh, page, like, delete, comment on and reply to posts, and
 * replace the cover. User actions call the FriendViewModel presenter, and every result comes back
 * through a callback bound in observeData, which updates dynamicList or a single item and then
 * notifies the wrapped adapters. Paging depends on onRefresh or loadNextPage setting pageIndex and
 * isLoadingMore before requestDynamicList runs, because the list callback reads them to decide
 * whether to append or replace. Replies and deletes depend on commentItem, replyTarget and
 * deletingItem being set when the action starts, since the result callbacks read them later. A
 * cover change runs from camera or album, to crop, to uploadImage, to updateCircleImage, and then
 * to a reload of the cover.
 */
package com.valrelio.hh.education.ui.friend

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.valrelio.hh.education.AssetUtils
import com.valrelio.hh.education.R
import com.valrelio.hh.education.UserDataManager
import com.valrelio.hh.education.adapter.ClassifyAdapter
import com.valrelio.hh.education.adapter.DynamicListAdapter
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.model.DynamicClassifyEntity
import com.valrelio.hh.education.model.DynamicListEntity
import com.valrelio.hh.education.model.DynamicReplyEntity
import com.valrelio.hh.education.model.MultiPageEntity
import com.valrelio.hh.education.model.UserInfoEntity
import com.valrelio.hh.education.ui.CropAvatarActivity
import com.valrelio.hh.education.widget.UploadPhotoDialog
import com.hjq.permissions.OnPermission
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.kevin.crop.UCrop
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.utils.ImageLoader
import com.renvafen.adapter.recyclerview.wrapper.EmptyWrapper
import com.renvafen.adapter.recyclerview.wrapper.LoadMoreWrapper
import com.renvafen.pullrefresh.listener.PullRefreshCallback
import com.renvafen.utils.Logger
import com.renvafen.utils.StatusBarUtil
import com.renvafen.utils.ToastUtils
import com.renvafen.widget.MessageDialog
import kotlinx.android.synthetic.main.fragment_friend_circle.*
import java.io.File
import java.util.ArrayList
import java.util.UUID

/**
 *  好友圈
 */
class FriendCircleFragment : MVVMFragment<FriendViewModel>(), View.OnClickListener {

    companion object {

        /**
         * The caller must put an int under "type" in args, because initView reads it with
         * arguments!!; if the key is missing the value is 0, which selects the non-1 feed.
         */
        fun newInstance(args: Bundle): FriendCircleFragment {
            val fragment = FriendCircleFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * A value of 1 loads the category grid, calls loadUserDynamic and uses the title "多彩生活"; any
     * other value calls loadFriendCircle and uses "学习圈".
     */
    private var circleType: Int = 0
    private var userInfo: UserInfoEntity? = null
    /**
     * Set from the camera file or album path, then replaced by the crop output path; startCrop
     * does nothing while it is null.
     */
    private var imagePath: String? = null
    private var friendCircleAdapter: DynamicListAdapter? = null//好友圈的显示适配器
    /**
     * Wraps friendCircleAdapter in an EmptyWrapper and then a LoadMoreWrapper. It is built on the
     * first list result, so calls on it through ?. do nothing before that.
     */
    private var listAdapter: LoadMoreWrapper? = null
    /**
     * Set to true by loadNextPage and false by onRefresh. The list callback reads it to choose
     * between appending and replacing, and, on an empty page, between setNoMoreData and clearing
     * the list.
     */
    private var isLoadingMore: Boolean = false//是否正在加载更多
    /**
     * Lets the offset listener swap the back icon and title only when the state changes, not on
     * every scroll tick.
     */
    private var isTitleBarDark: Boolean = false//标题栏是否是暗色调
    /**
     * null means position 0 (all categories); any other value is the grid position itself, so
     * tapping position 2 sends 2.
     */
    private var classifyId: Int? = null//动态分类
    private var deletingItem: DynamicListEntity? = null
    private var commentItem: DynamicListEntity? = null
    private var replyTarget: DynamicReplyEntity? = null//当前回复对象
    /**
     * This same list instance is handed to DynamicListAdapter when it is created; later callbacks
     * change it in place and notify, so the adapter never needs rebuilding.
     */
    private val dynamicList = ArrayList<DynamicListEntity>()//好友动态数据
    /**
     * Starts at 1 and is reset by onRefresh. Each non-empty response replaces it with
     * loadMorePage, which is the page the next loadNextPage asks for.
     */
    private var pageIndex = 1//加载页码

    /** 获取控件的屏幕Y坐标 */
    private fun getViewScreenY(view: View): Int {
        // Index 1 of getLocationOnScreen is the y coordinate; the comment and reply scrolling
        // subtracts two such values to get a scroll distance.
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return location[1]
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_friend_circle
    }

    override fun initView(bundle: Bundle?) {
        // 改变透明层高度,以达到沉浸式状态栏的效果
        val statusBarHeight = StatusBarUtil.getStatusBarHeight(mContext)// 获取状态栏高度

        //设置顶部帧布局的高度
        var topLayoutParams = fl_circle_top.layoutParams as LinearLayout.LayoutParams
        // On KitKat and later the top frame grows by the status bar height, and the cover below
        // grows by the same amount so it still fills the taller header.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 只有Android 4.4以上版本才有效果，并且手机也要有效果
            topLayoutParams.height += statusBarHeight
        }

        //设置背景图
        var coverLayoutParams = iv_circle_cover.layoutParams as FrameLayout.LayoutParams
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            coverLayoutParams.height += statusBarHeight
        }

        //设置背景图上边的view的高度
        var headerParams = dl_header.layoutParams as LinearLayout.LayoutParams
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The spacer is set to exactly the status bar height, not increased; the offset
            // listener tints it as the header collapses.
            headerParams.height = statusBarHeight
        }

        // 由于状态栏透明，需要添加内容距离顶部的值
        fl_circle_top.post {
            // Posted so that both heights are measured after layout. The resulting minimumHeight
            // is the collapsed height, and the offset listener's scrollRange is built from it.
            fl_circle_top.minimumHeight = dl_header.height + title_bar.height
        }

        //返回按钮
        title_bar.setLeftLayoutClickListener {
            pop()
        }
        title_bar.setRightTitle("发布")
        title_bar.setRightTitleClickListener { start(IssueDynamicFragment.newInstance()) }

        circleType = arguments!!.getInt("type")

        // A pull gesture goes to the fragment's own onRefresh, which resets paging before
        // requesting.
        pr_layout.setPullRefreshListener(object : PullRefreshCallback() {
            override fun onRefresh() {
                super.onRefresh()
                this@FriendCircleFragment.onRefresh()
            }
        })
        // verticalOffset is 0 when the bar is fully expanded and grows negative as it collapses,
        // so pull-to-refresh only works at 0. Example: frame height 600 with minimumHeight 200
        // gives scrollRange 400; an offset of -100 gives percent 0.25, and -400 or lower switches
        // to solid colors.
        appbar_layout.addOnOffsetChangedListener { layout, verticalOffset ->
            if (pr_layout != null) {
                //只有appbar_layout完全展开时才开启下拉刷新
                pr_layout.isEnabled = verticalOffset >= 0
                //获取顶部折叠条最大滚动距离
                val scrollRange = fl_circle_top.height.toFloat() - fl_circle_top.minimumHeight.toFloat()
                //获取AppBarLayout上下滚动的偏移量
                val offset = Math.abs(verticalOffset).toFloat()
                //当偏移量达到顶部折叠条最大滚动距离则显示不透明标题栏
                if (offset >= scrollRange && !isTitleBarDark) {
                    // The strip behind the status bar uses title_bar_color when the activity has a
                    // light status bar, and status_bar_color otherwise.
                    dl_header.setBackgroundColor(
                            if (mActivity.isLightStatusBar) resources.getColor(R.color.title_bar_color)
                            else resources.getColor(R.color.status_bar_color))
                    title_bar.setBackgroundColor(resources.getColor(R.color.title_bar_color))
                    title_bar.setLeftImageResource(R.drawable.titlebar_back_dark_selector)
                    title_bar.setTitle(if (1 == circleType) "多彩生活" else "学习圈")
                    isTitleBarDark = true
                } else if (offset < scrollRange) {
                    var color: Int
                    // Between 0 and just under 1 here, because offset is below scrollRange.
                    val percent = offset / scrollRange
                    if (mActivity.isLightStatusBar) {
                        // The status strip gets the AssetUtils.evaluate result for percent between
                        // transparent and the same target color the solid state uses.
                        color = AssetUtils.evaluate(percent, resources.getColor(R.color.transparent),
                                resources.getColor(R.color.title_bar_color)) as Int
                        dl_header.setBackgroundColor(color)
                    } else {
                        color = AssetUtils.evaluate(percent, resources.getColor(R.color.transparent),
                                resources.getColor(R.color.status_bar_color)) as Int
                        dl_header.setBackgroundColor(color)
                    }

                    color = AssetUtils.evaluate(percent, resources.getColor(R.color.transparent),
                            resources.getColor(R.color.title_bar_color)) as Int
                    title_bar.setBackgroundColor(color)

                    // Restores the light back icon and an empty title only once, when leaving the
                    // dark state.
                    if (isTitleBarDark) {
                        title_bar.setLeftImageResource(R.drawable.titlebar_back_light_selector)
                        title_bar.setTitle("")
                        isTitleBarDark = false
                    }
                }
            }
        }

        iv_circle_cover.setOnClickListener(this)
        iv_user_avatar.setOnClickListener(this)
        tv_reply_submit.setOnClickListener(this)
    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)

        // The user is read here rather than in initView. When bgImage is an empty string the
        // avatar URL stands in for the cover; when it is null, null is passed on.
        userInfo = UserDataManager.getCurrentUser()
        var bgImg = userInfo?.bgImage
        ImageLoader.loadImage(mContext, iv_circle_cover, if (bgImg?.isEmpty() == true) userInfo?.headImage

        else bgImg, R.drawable.list_item_place_photo)
        tv_user_name.text = userInfo?.userName
        ImageLoader.loadRoundImage(mContext, iv_user_avatar, userInfo?.headImage,
                R.drawable.ic_user_avatar_default, 6, Color.WHITE)

        // Only type 1 has categories, so the grid is filled for that type alone.
        if (circleType == 1) {
            presenter?.loadClassifies()//获取好友动态标签列表
        }
        // First page load; pageIndex is still 1 at this point.
        requestDynamicList()
    }

    override fun observeData() {
        super.observeData()
        //好友圈动态标签列表返回
        bindCallback(presenter?.getClassifies(), Callback<ArrayList<DynamicClassifyEntity>> {
            // The payload is dereferenced with !!, so a null category list throws.
            showClassifyGrid(it!!)
        })

        //好友动态列表返回
        bindCallback(presenter?.getDynamicList(), Callback<MultiPageEntity<DynamicListEntity>> {
            // A result flagged as cache leaves the refresh indicator running, so it stops only
            // when a non-cache result or a failure arrives.
            if (!it.isCache) {
                pr_layout.finishRefresh()
            }
            val list = it.list
            if (null != list && list.isNotEmpty()) {
                // pageIndex changes only when rows arrive, so an empty page keeps the previous
                // value.
                pageIndex = it.loadMorePage//返回加载更多页数
                if (isLoadingMore) {
                    dynamicList.addAll(list)
                } else {
                    dynamicList.clear()
                    dynamicList.addAll(list)
                    // A fresh first page resets the footer to allow loading more, even after an
                    // earlier setNoMoreData.
                    listAdapter?.setHasMoreData()//数据绑定
                }
                showFriendCircleList(dynamicList)
            } else {
                // An empty page during load-more only ends paging; an empty first page clears the
                // list so the empty view shows.
                if (isLoadingMore) {
                    listAdapter?.setNoMoreData()
                } else {
                    dynamicList.clear()
                    showFriendCircleList(dynamicList)
                }
            }
        })

        //好友圈上传背景图片成功
        bindCallback(presenter?.getImageUrl(), Callback<String> {
            // The uploaded image URL is passed to updateCircleImage, whose completion is observed
            // through circleImageResult below.
            presenter?.updateCircleImage(it)
        })

        //好友圈修改背景图片成功
        bindCallback(presenter?.getCircleImageResult(), Callback<Any> {

            mActivity.hideLoading()
            // Reads bgImage from the userInfo object fetched in onEnterAnimationEnd, not from the
            // callback payload.
            ImageLoader.loadImage(mContext, iv_circle_cover, userInfo?.bgImage, R.drawable.list_item_place_photo)
        })

        //当前动态删除成功
        bindCallback(presenter?.getDeleteResult(), Callback<Any> {
            // Loading was shown in onDeleteClick; it is hidden here before the item is removed.
            mActivity.hideLoading()
            if (friendCircleAdapter != null) {
                // deletingItem holds only the latest delete request. A second delete started before
                // the first result arrives replaces it.
                friendCircleAdapter!!.removeItem(deletingItem)
            }
            listAdapter?.notifyDataSetChanged()
        })

        //点赞状态返回
        bindCallback(presenter?.getLikeResult(), Callback<Int> {
            // The payload is the position given to likeDynamic in onLikeClick, and it is used to
            // find the item again.
            val bean = if (friendCircleAdapter != null)
                friendCircleAdapter!!.getItem(it!!)
            else null

            // The flip is local. Example: like true with count 5 becomes false with 4, while false
            // or null becomes true with count plus one.
            val isLike = bean?.like ?: null
            var likeCount = bean?.likeCount ?: 0

            if (bean != null) {
                bean.like = !(isLike == true)
            }
            if (bean != null) {
                bean.likeCount = if (isLike == true) likeCount - 1 else likeCount + 1
            }
            mActivity.hideLoading()
            // Refreshes only the row at the same position that was liked.
            listAdapter?.notifyItemChanged(it!!)
        })

        //评论回复成功
        bindCallback(presenter?.getReplyResult(), Callback<DynamicReplyEntity> {

            // Applies to commentItem as it stands now, which is the post whose reply box was
            // opened last.
            mActivity.hideLoading()
            if (commentItem != null) {
                val commentCount = (commentItem?.commentCount ?: 0) + 1
                commentItem?.commentCount = commentCount
            }
            // If the post has no reply list yet, a new one is created and attached to the item so
            // that the added reply persists.
            val replyList = commentItem?.list ?: ArrayList<DynamicReplyEntity>().also { commentItem?.list = it }
            replyList.add(it)
            listAdapter?.notifyDataSetChanged()
            // The box was already hidden on submit; clearing the text here keeps a failed send's
            // text in the field.
            et_reply_content.text.clear()
        })

        //未拿到任何数据
        bindCallback(presenter?.stringData, Callback<String> {

            // Any failed request ends here: it stops the spinner, marks load-more as failed and
            // shows the message.
            mActivity.hideLoading()
            pr_layout.finishRefresh()
            listAdapter?.setLoadMoreFailed()//通知控件更新
            ToastUtils.show(mContext, it)
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 2 is the camera and 3 is the album; both fill imagePath and then crop, and
        // a null imagePath makes startCrop do nothing.
        when (requestCode) {

        //相机拍摄
            2 -> {
                val imgFile = cameraFile
                // cameraFile is used only if the file exists on disk.
                if (imgFile != null && imgFile.exists()) {
                    imagePath = imgFile.absolutePath
                    Logger.i("相机拍摄图片路径>>>$imagePath")
                } else {
                    imagePath = null
                }
                // 裁剪
                startCrop()
            }

        //从相册选取
            3 -> {
                if (data != null) {
                    val paths = data.getStringArrayListExtra("select_result")
                    // When several paths come back, the last one wins.
                    for (path in paths) {
                        Logger.i("从相册选的路径>>>>>>>$path")
                        imagePath = path
                    }
                } else {
                    imagePath = null
                }
                // 裁剪
                startCrop()
            }

        //裁剪结果
            UCrop.REQUEST_CROP -> handleCropResult(data)
        }
    }

    /**
     * Resets paging so the list callback replaces the list instead of appending.
     */
    private fun onRefresh() {
        isLoadingMore = false
        pageIndex = 1
        requestDynamicList()
    }

    /**
     * Reuses the pageIndex that the last non-empty response stored.
     */
    override fun loadNextPage() {
        super.loadNextPage()
        isLoadingMore = true
        Logger.i("正在加载第: ${pageIndex}页数据.........")
        requestDynamicList()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onClick(view: View) {
        when (view.id) {
            // Opens a photo dialog whose camera and album choices each request their own
            // permission before starting.
            R.id.iv_circle_cover -> { //更改好友圈背景图
                UploadPhotoDialog(mContext).initView()
                        .setListener(object : UploadPhotoDialog.OnUploadPhotoListener {
                            override fun onCamera() {
                               XXPermissions.with(mActivity).permission(Permission.CAMERA)
                                        .request(object : OnPermission {
                                            override fun hasPermission(granted: List<String>, isAll: Boolean) {
                                                startCamera()
                                            }

                                            // On denial, a dialog offers to open the app's
                                            // permission settings.
                                            override fun noPermission(denied: List<String>, quick: Boolean) {
                                                MessageDialog(mContext).builder()
                                                        .setTitle("温馨提示")
                                                        .setMessage("此功能需要访问您的相机，请准允我们使用此项权限。可" +
                                                                "在-设置-应用-${getString(R.string.app_name)}-权限进行开启!")
                                                        .setNegativeButton(getString(R.string.cancel), null)
                                                        .setPositiveButton("带我去设置", View.OnClickListener {
                                                            XXPermissions.gotoPermissionSettings(mContext)
                                                        }).show()
                                            }
                                        })
                            }

                            override fun onAlbum() {
                               XXPermissions.with(mActivity).permission(Permission.Group.STORAGE)
                                        .request(object : OnPermission {
                                            override fun hasPermission(granted: List<String>, isAll: Boolean) {
                                                startAlbum(1, true)
                                            }

                                            override fun noPermission(denied: List<String>, quick: Boolean) {
                                                MessageDialog(mContext).builder()
                                                        .setTitle("温馨提示")
                                                        .setMessage("此功能需要访问您的图片文件，请准允我们使用此项权限。可" +
                                                                "在-设置-应用-${getString(R.string.app_name)}-权限进行开启!")
                                                        .setNegativeButton(getString(R.string.cancel), null)
                                                        .setPositiveButton("带我去设置", View.OnClickListener {
                                                            XXPermissions.gotoPermissionSettings(mContext)
                                                        }).show()
                                            }
                                        })
                            }
                        }).setCancelable(false).show()
            }

        //动态回复提交
            R.id.tv_reply_submit -> {
                // Whitespace-only input is ignored and the box stays open.
                val replyContent = et_reply_content.text.toString().trim()
                if (replyContent.isNotEmpty()) {
                    mActivity.showLoading()
                    // For a top-level comment ansId is null and the target is the post author; for
                    // a reply, the target is the reply's fromId and its ansId is sent.
                    val ansId = if (replyTarget == null) null else replyTarget?.ansId
                    presenter?.sendReply(commentItem?.circleId,
                            if (replyTarget == null) commentItem?.userId else replyTarget?.fromId,
                            replyContent, ansId)
                    // The box hides right away, but commentItem stays set so the reply callback
                    // can update that post.
                    hideReplyBox()
                }
            }
        }
    }

    /** 显示动态分类标签 */
    private fun showClassifyGrid(datas: ArrayList<DynamicClassifyEntity>) {
        // A new adapter and grid manager are built on every call.
        val classifyAdapter = ClassifyAdapter(mContext, datas,
                R.layout.recycler_item_dynamic_classify)
        var gridManager = GridLayoutManager(mContext, 3)
        rv_dynamic_classify.layoutManager = gridManager
        rv_dynamic_classify.adapter = classifyAdapter
        classifyAdapter.setOnItemClickListener(object : CommonAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, pos: Int) {
                // Position 0 maps to null; any other position is used directly as the category id.
                classifyId = if (pos == 0) null else pos
                classifyAdapter.setSelectedPosition(pos)
                // Starts a pull refresh, which calls onRefresh and requests page 1 with the new
                // classifyId.
                pr_layout.autoRefresh()
            }
        })
    }

    /** 显示好友动态数据 */
    private fun showFriendCircleList(list: ArrayList<DynamicListEntity>) {
        // The first call builds the adapters and listeners; later calls only notify, because the
        // list is shared.
        if (friendCircleAdapter == null) {
            friendCircleAdapter = DynamicListAdapter(mContext, list,
                    R.layout.recycler_item_friend_circle)
            rv_friend_circle.layoutManager = LinearLayoutManager(mContext)

            //绑定空布局和加载更多
            listAdapter = createLoadMoreWrapper(object : EmptyWrapper(mContext, friendCircleAdapter) {
                // The empty view shows the text "暂无动态".
                override fun onBindEmptyView(emptyView: View) {
                    super.onBindEmptyView(emptyView)
                    val tv = emptyView.findViewById<TextView>(R.id.tv_empty_title)
                    tv.text = "暂无动态"
                }
            }.apply { setEmptyView(R.layout.view_loading_data_empty) }, rv_friend_circle)

            rv_friend_circle.adapter = listAdapter
            friendCircleAdapter?.setListener(object : DynamicListAdapter.DynamicActionListener {
                // The box opens and the header collapses. After 400 ms the list scrolls by the gap
                // between the comment button and the box, so a button at y 900 with the box at
                // 1200 scrolls by -300.
                override fun onCommentClick(commentView: View, item: DynamicListEntity) {
                    ll_issue_reply.visibility = View.VISIBLE
                    et_reply_content.hint = "评论"
                    showSoftInput(et_reply_content)
                    appbar_layout.setExpanded(false)
                    //动画滑动列表
                    ll_issue_reply.postDelayed({
                        val commentY = getViewScreenY(commentView)
                        val offset = commentY - getViewScreenY(ll_issue_reply)
                        rv_friend_circle.smoothScrollBy(0, offset, DecelerateInterpolator())
                    }, 400)
                    // Clearing replyTarget makes the next submit a top-level comment on item.
                    commentItem = item
                    replyTarget = null
                }

                override fun onReplyClick(replyView: View, item: DynamicListEntity, reply: DynamicReplyEntity) {
                    ll_issue_reply.visibility = View.VISIBLE
                    // Shows the box like a comment, but aligns the bottom edge of the tapped reply
                    // with the box and records the reply as target.
                    et_reply_content.hint = "回复${reply.fromName}:"
                    showSoftInput(et_reply_content)
                    appbar_layout.setExpanded(false)
                    //动画滑动列表
                    ll_issue_reply.postDelayed({
                        val replyTop = getViewScreenY(replyView)
                        val replyY = replyTop + replyView.height
                        val offset = replyY - getViewScreenY(ll_issue_reply)
                        rv_friend_circle.smoothScrollBy(0, offset, DecelerateInterpolator())
                    }, 400)
                    commentItem = item
                    replyTarget = reply
                }

                override fun onDeleteClick(item: DynamicListEntity) {
                    mActivity.showLoading()
                    presenter?.deleteDynamic(item.circleId)
                    // Only the most recent delete is remembered for the result callback.
                    deletingItem = item
                }

                override fun onLikeClick(item: DynamicListEntity, pos: Int) {
                    mActivity.showLoading()
                    presenter?.likeDynamic(item, pos)
                }

                override fun onUserClick(userId: String?, easeId: String?) {
                    val bundle = Bundle()
                    bundle.putString("user_id", userId)
                    bundle.putString("ease_id", easeId)
                    start(FriendInfoFragment.newInstance(bundle))
                }
            })

            //隐藏回复框
            rv_friend_circle.setOnTouchListener(object : View.OnTouchListener {
                // Returning false lets the list still scroll after the box is hidden.
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    hideReplyBox()
                    return false
                }
            })
        } else {
            listAdapter?.notifyDataSetChanged()
        }

    }

    /** 隐藏回复框 */
    private fun hideReplyBox() {
        // Hides the keyboard only when the box was open.
        if (ll_issue_reply.visibility == View.VISIBLE) {
            ll_issue_reply.visibility = View.GONE
            hideSoftInput()
        }
    }

    /** 请求好友动态列表 */
    private fun requestDynamicList() {
        // Type 1 sends "0" with the selected category; other types set classifyId to 0 before
        // calling loadFriendCircle.
        if (circleType == 1) {
            presenter?.loadUserDynamic("0", classifyId, pageIndex)
        } else
        {
            classifyId = 0
            presenter?.loadFriendCircle(classifyId, pageIndex)
        }
    }

    /** 开始裁剪 */
    private fun startCrop() {
        // Crops to a square and writes the result to a randomly named jpg in the cache dir.
        // Because the crop is started from this fragment, its result returns here as
        // UCrop.REQUEST_CROP.
        imagePath?.let {
            val imageUri = Uri.fromFile(File(imagePath))
            val cropOutFile = File(mActivity.cacheDir,
                    "${UUID.randomUUID().toString()}.jpg")
            UCrop.of(imageUri,
                    Uri.fromFile(cropOutFile))
                    .withTargetActivity(CropAvatarActivity::class.java)
                    .withAspectRatio(1f, 1f)
                    .start(mActivity, this)
        }
    }

    /** 处理裁剪结果 */
    private fun handleCropResult(result: Intent?) {
        // A null intent ends the flow with no upload.
        if (result == null) return
        val resultUri = UCrop.getOutput(result)
        resultUri?.let {
            imagePath = it.path
            Logger.i("上传图片路径: $imagePath")
            val file = File(imagePath)
            // If the crop output file is missing, a toast is shown and nothing is uploaded.
            if (!file.exists()) {
                ToastUtils.show(mContext, "获取图片路径失败了，请重试")
            } else {
                mActivity.showLoading()
                // The uploaded URL comes back through getImageUrl, which calls updateCircleImage;
                // that callback then hides the loading shown here.
                presenter?.uploadImage(file)
            }
        }
    }

    override fun createPresenter(): FriendViewModel {
        return FriendViewModel(mContext)
    }

}
