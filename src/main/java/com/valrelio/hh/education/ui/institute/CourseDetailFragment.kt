/*
 * Shows one course's details and runs its purchase flow. After the enter animation, the fragment
 * asks InstituteViewModel for the course. Results come back through the holders bound in
 * observeData, which fill the header, start a group-buy countdown, request group-buy records and
 * build the detail tabs. The received entity is kept in courseDetail, and red-packet and coupon
 * choices later change it in place, so the buy flow reads ids and prices from it. Buying goes from
 * the spec dialog to the order-pay dialog to an order call. The returned pay info starts Alipay or
 * WeChat payment, and a pay message shows a success dialog and leaves.
 */
package com.valrelio.hh.education.ui.institute

import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.valrelio.hh.education.EduApplication
import com.valrelio.hh.education.R
import com.valrelio.hh.education.UserDataManager
import com.valrelio.hh.education.adapter.BannerPagerAdapter
import com.valrelio.hh.education.adapter.CourseDetailPagerAdapter
import com.valrelio.hh.education.adapter.GroupRecordAdapter
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.base.RxSchedulers
import com.valrelio.hh.education.model.CourseDetailEntity
import com.valrelio.hh.education.model.CourseSpecEntity
import com.valrelio.hh.education.model.GroupRecordEntity
import com.valrelio.hh.education.model.MultiPageEntity
import com.valrelio.hh.education.model.OrderPayModel
import com.valrelio.hh.education.ui.wallet.CouponSelectFragment
import com.valrelio.hh.education.ui.wallet.RPSelectFragment
import com.valrelio.hh.education.widget.ActionSuccessDialog
import com.valrelio.hh.education.widget.CourseSpecDialog
import com.valrelio.hh.education.widget.OrderPayDialog
import com.valrelio.hh.education.widget.RatingReplyDialog
import com.valrelio.hh.education.widget.SpeedScroller
import com.renvafen.adapter.recyclerview.wrapper.EmptyWrapper
import com.renvafen.utils.ScreenUtil
import com.renvafen.utils.Logger
import com.renvafen.utils.ToastUtils
import io.reactivex.Observable
import kotlinx.android.synthetic.main.fragment_course_detail.*
import java.text.DecimalFormat
import java.util.concurrent.TimeUnit

/**
 * The fragment is also the click listener for the five views registered in initView, and onClick
 * dispatches on the view id.
 */
class CourseDetailFragment : MVVMFragment<InstituteViewModel>(), View.OnClickListener {

    /**
     * Read from the "course_id" argument in initView and passed to every presenter call and child
     * fragment bundle.
     */
    private var courseId: Int = 0
    /**
     * When true, the distance label and the separate "buy alone" button stay hidden.
     */
    private var qualityCourse: Boolean = false
    /**
     * Latest course entity, or null until the detail arrives. It also carries the selected
     * red-packet and coupon ids and amounts, which onFragmentResult writes into it.
     */
    private var courseDetail: CourseDetailEntity? = null

    /**
     * Created on the first banner load and then reused, with only its URLs replaced.
     */
    private var loopAdapter: BannerPagerAdapter? = null
    private var groupAdapter: GroupRecordAdapter? = null
    /**
     * Wraps groupAdapter so an empty layout shows when there are no records, and is the adapter
     * actually set on the RecyclerView.
     */
    private var groupRecordAdapter: EmptyWrapper? = null
    /**
     * Set just before the spec dialog opens. Later, onSubmit reads it to choose between a
     * group-buy order and an ordinary or reservation order.
     */
    private var groupBuying: Boolean = false
    private var courseBuyDialog: OrderPayDialog? = null
    private var specDialog: CourseSpecDialog? = null

    /**
     * Cleared and refilled on each record result, so it holds only the latest page.
     */
    private val groupRecords = ArrayList<GroupRecordEntity>()

    override fun observeData() {
        super.observeData()
        bindCallback(presenter?.courseDetailHolder, object : Callback<CourseDetailEntity> {
            override fun accept(entity: CourseDetailEntity) {
                mActivity.hideLoading()
                entity.carouselImages?.let {
                    initLoopBanner(it)
                }
                // Every field is set again on each detail result, so a repeated load overwrites
                // the previous values.
                tv_course_name.setText(entity.name)
                tv_institute_name.setText(entity.agencyName)
                val distance = entity.distance
                val decimal = DecimalFormat(".00")
                tv_institute_distance.visibility = if (qualityCourse) View.GONE else View.VISIBLE
                // Distances under 1000 are shown as whole metres; larger ones are divided by 1000
                // and shown with two decimals. For example, 523.8 shows "523米" and 1534.0 shows
                // "1.53公里".
                tv_institute_distance.setText(if (distance < 1000) "${distance.toInt()}米" else "${decimal.format(distance / 1000)}公里")
                tv_course_lecturer.setText(String.format("讲师：%1\$s", entity.lecturerName))
                tv_studied_count.setText(String.format("%1\$s人学过", entity.takePart))
                tv_course_comment.setText(String.format("%1\$s人已评价", entity.commentNumber))

                // Group-buy and reservation courses show a single price; any other course shows
                // the range from price to maxPrice.
                if (entity.isGroupBy == 1 || entity.isReserve == 1) {
                    tv_course_price.setText(String.format("¥%1\$s", entity.price))
                } else {
                    tv_course_price.setText(String.format("¥%1\$s-¥%2\$s", entity.price, entity.maxPrice))
                }

                ll_course_collect.isSelected = entity.collect == true

                if (entity.isGroupBy == 1) {
                    ll_group_buy.visibility = View.VISIBLE
                    tv_total_person.text = entity.limitNum.toString()
                    tv_stay_person.text = entity.groupLast.toString()
                    // The value is divided by 1000 to get seconds, and a negative value becomes 0,
                    // which gives one immediate tick that ends the group.
                    val timeRemaining = if (entity.timeRemaining < 0) 0L else entity.timeRemaining / 1000     //倒计时结束成团结束
                    // interval emits 0, 1, 2 and so on once per second, and take(timeRemaining +
                    // 1) stops after timeRemaining. For 7200 seconds, currentTimeRemaining
                    // therefore counts 7200 down to 0.
                    val timeDispose = Observable.interval(0L, 1, TimeUnit.SECONDS)
                        .take(timeRemaining + 1)
                        .compose(RxSchedulers.transformer())
                        .subscribe {
                            val currentTimeRemaining = timeRemaining - it
                            Logger.d("倒计时>>>${currentTimeRemaining}s")
                            // Only the final tick at zero disables the buy button, so a countdown
                            // that starts at 0 disables it at once.
                            if (currentTimeRemaining == 0L) {
                                tv_course_buy.text = "拼团已结束"
                                tv_course_buy.isSelected = true
                                tv_course_buy.isEnabled = false
                            }
                            // Whole hours are truncated; under one hour the label still shows "1".
                            // For 7200 seconds it shows 2, and at 3599 it shows 1.
                            val hour = (currentTimeRemaining / 3600).toInt()    //显示剩余参团时间精确到小时
                            tv_remaining_hours.text = if (hour > 0) hour.toString() else "1"
                        }
                    // The subscription is handed to addDisposable rather than kept in a field.
                    addDisposable(timeDispose)

                    presenter?.loadGroupBuyRecords(courseId, 5, 1)

                    tv_alone_buy.visibility = if (qualityCourse) View.GONE else View.VISIBLE   //精品课程不能单独购买
                    tv_alone_buy.text = "单独购买"
                }

                if (entity.isReserve == 1) {
                    ll_make_course.visibility = View.VISIBLE
                    tv_make_rule.text = entity.makeRule
                }

                // The when-expression gives the button text, and in the bought cases it also
                // selects and disables the button as a side effect.
                tv_course_buy.text = if (entity.isGroupBy == 1) {   //课程的拼团状态（目前两个活动的优先级是：限时拼团大于预约）
                    if (entity.isBuy) {
                        tv_course_buy.isSelected = true
                        tv_course_buy.isEnabled = false
                        "已参团"
                    } else {
                        val textStr = "参与团购(¥${entity.groupPrice})"   //团购要显示的文本
                        SpannableString(textStr).also {
                            // The span starts at index 4, after the four-character prefix "参与团购",
                            // so the bracketed price is drawn at 85% size.
                            it.setSpan(RelativeSizeSpan(.85f), 4, textStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                    }
                } else {
                    if (entity.isReserve == 1) {    //课程的预约状态
                        if (entity.isBuy) {
                            tv_course_buy.isSelected = true
                            tv_course_buy.isEnabled = false
                            "已预约"
                        } else "预约课程"
                    } else "购买课程"
                }
                // A new pager adapter is built for each detail result, and setupTabs reattaches
                // the tabs to it.
                val pagerAdapter = CourseDetailPagerAdapter(childFragmentManager)
                pagerAdapter.setDetail(entity)
                setupTabs(pagerAdapter)

                // Assigned last, so listeners that read courseDetail see the previous entity, or
                // null, until the view is filled.
                courseDetail = entity
            }
        })
        bindCallback(presenter?.courseCollectHolder, object : Callback<Boolean> {
            override fun accept(success: Boolean) {
                mActivity.hideLoading()
                if (success) {
                    ll_course_collect.isSelected = true
                    ToastUtils.show(context, "收藏成功")

                    courseDetail?.let {
                        courseDetail?.collect = true
                    }
                } else {
                    ll_course_collect.isSelected = true
                    ToastUtils.show(context, "已取消收藏")

                    courseDetail?.let {
                        courseDetail?.collect = false
                    }
                }
                // The selection state ends equal to success, whatever either branch set before it.
                ll_course_collect.isSelected = success  //成功？收藏 ： 取消收藏
            }
        })
        bindCallback(presenter?.groupRecordListHolder, object : Callback<MultiPageEntity<GroupRecordEntity>> {
            override fun accept(entity: MultiPageEntity<GroupRecordEntity>) {
                // A null or empty list still reaches initGroupRecords, so the empty view of the
                // wrapper shows.
                groupRecords.clear()
                entity.list?.let {
                    if (!it.isEmpty()) {
                        groupRecords.addAll(it)
                    }
                }
                initGroupRecords(groupRecords)
                // This visibility also gates the ll_group_buy click, so the record list opens only
                // when records exist.
                iv_group_record.visibility = if (groupRecords.size > 0) View.VISIBLE else View.GONE
            }
        })
        // The count arrives after the spec is chosen. If the pay dialog does not exist yet, the
        // value is dropped.
        bindCallback(presenter?.couponCountHolder, object : Callback<Int> {
            override fun accept(couponCount: Int) {
                courseBuyDialog?.setCouponCount(couponCount)
            }
        })
        bindCallback(presenter?.orderPayInfoHolder, object : Callback<OrderPayModel> {
            override fun accept(model: OrderPayModel) {
                mActivity.hideLoading()
                val data = model.data
                // Only pay types 1 and 2 start a payment; any other value just hides the loading.
                when (model.payType) {
                    1 -> {  //支付宝
                        // A null Alipay string is passed on as an empty string.
                        presenter?.payWithAlipay(data.aliPay ?: "")
                    }
                    2 -> {  //微信
                        presenter?.payWithWechat(data.wxPay)
                    }
                }
            }
        })
        bindCallback(presenter?.objectData, object : Callback<Any> {
            override fun accept(data: Any) {
                mActivity.hideLoading()
            }
        })
        bindCallback(presenter?.payMessageHolder, object : Callback<Any> {
            override fun accept(data: Any) {
                showPaySuccess()
            }
        })
        // Any string result hides the loading indicator and is shown to the user as a toast.
        bindCallback(presenter?.stringData, object : Callback<String> {
            override fun accept(message: String) {
                mActivity.hideLoading()
                ToastUtils.show(context, message)
            }
        })
    }

    /**
     * Shows the success dialog 400 ms later on the buy button's handler, then pops this fragment
     * at once, without waiting for the dialog.
     */
    private fun showPaySuccess() {
        tv_course_buy.postDelayed({
            ActionSuccessDialog(context).build()
                .setTitleText("支付成功")
                .setCancelable(false)
                .show()
            pop()
        }, 400L)
    }

    private fun initLoopBanner(imgList: ArrayList<String>) {
        // On the first call, the faster scroller has to be installed before the adapter is set;
        // later calls only swap the URLs and refresh.
        if (loopAdapter == null) {
            setupLoopScroller()
            loopAdapter = BannerPagerAdapter(context, vp_course_loop)
            loopAdapter?.setImageUrls(imgList)
            vp_course_loop.adapter = loopAdapter
            vp_course_loop.setOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    // The adapter can report more pages than images, so the position is reduced
                    // modulo the real count. With 3 images, page 7 selects dot 1.
                    val realPos = position % (loopAdapter?.getRealCount() ?: 1)
                    ll_dot_group.setSelectPosition(realPos)
                }
            })
        } else {
            loopAdapter?.setImageUrls(imgList)
            loopAdapter?.notifyDataSetChanged()
        }
        // A null adapter counts as one dot, and the first dot is selected after each load.
        ll_dot_group.updateDots(loopAdapter?.getRealCount() ?: 1, 0)
    }

    private fun initGroupRecords(data: ArrayList<GroupRecordEntity>) {
        // The wrapper and layout manager are set up once; later calls only notify the wrapper,
        // since the record list object stays the same.
        if (groupAdapter == null) {
            groupAdapter = GroupRecordAdapter(context, data, R.layout.recycler_item_group_buy_avatar)
            setLinearLayoutManager(rv_group_record, LinearLayoutManager.HORIZONTAL)
            groupRecordAdapter = object : EmptyWrapper(context, groupAdapter) {

            }
            groupRecordAdapter?.setEmptyView(R.layout.layout_group_buy_empty)
            rv_group_record.adapter = groupRecordAdapter
        } else {
            groupRecordAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Called on every detail result, replacing the pager adapter and the page listener each time.
     */
    private fun setupTabs(adapter: CourseDetailPagerAdapter) {
        vp_course_detail.adapter = adapter
        tab_course_detail.setupWithViewPager(vp_course_detail)

        //动态调整tab title文字显示在三分之一中间位置
        tab_course_detail.post(object : Runnable {
            override fun run() {
                try {
                    val tabLayout = tab_course_detail
                    // This relies on the TabLayout's first child being the tab strip and on each
                    // tab view having a private mTextView field; any mismatch throws, is caught
                    // below, and leaves the default layout.
                    val mTabStrip = tabLayout.getChildAt(0) as LinearLayout
                    val tabWidth = ScreenUtil.getScreenWidth(context)
                    for (i in 0 until mTabStrip.childCount) {
                        val tabView = mTabStrip.getChildAt(i)
                        val mTextViewField = tabView.javaClass.getDeclaredField("mTextView")
                        mTextViewField.setAccessible(true)
                        val mTextView = mTextViewField.get(tabView) as TextView
                        tabView.setPadding(0, 0, 0, 0)
                        var width = mTextView.width
                        // Before layout the text width can be 0, so the text view is measured
                        // unconstrained instead.
                        if (width == 0) {
                            mTextView.measure(0,0)
                            width = mTextView.measuredWidth
                        }
                        val params = tabView.layoutParams as LinearLayout.LayoutParams
                        // Each tab becomes its text width plus equal margins, which fills a third
                        // of the screen. With a 1080 px screen and 120 px text, the margins are
                        // (360 - 120) / 2 = 120.
                        val padding: Int = (tabWidth / 3 - width) / 2
                        params.width = width    //文字的宽度
                        params.leftMargin = padding
                        params.rightMargin = padding
                        tabView.layoutParams = params
                        tabView.invalidate()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })

        vp_course_detail.setOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Pages 0 and 1 show the collect and buy controls. Page 2 hides them and shows the
                // bottom bar and reply button only when courseDetail.isComment is true.
                when(position) {
                    0 -> {
                        ll_course_bottom.visibility = View.VISIBLE
                        ll_course_collect.visibility = View.VISIBLE
                        // The alone-buy button comes back only for non-quality group-buy courses,
                        // matching the rule used when the detail first loads.
                        if (!qualityCourse && courseDetail?.isGroupBy == 1)
                            tv_alone_buy.visibility = View.VISIBLE
                        tv_course_buy.visibility = View.VISIBLE
                        tv_course_reply.visibility = View.GONE
                    }
                    1 -> {
                        ll_course_bottom.visibility = View.VISIBLE
                        ll_course_collect.visibility = View.VISIBLE
                        if (!qualityCourse && courseDetail?.isGroupBy == 1)
                            tv_alone_buy.visibility = View.VISIBLE    //精品课程不能单独购买
                        tv_course_buy.visibility = View.VISIBLE
                        tv_course_reply.visibility = View.GONE
                    }
                    2 -> {
                        ll_course_collect.visibility = View.GONE
                        if (courseDetail?.isGroupBy == 1)
                            tv_alone_buy.visibility = View.GONE
                        tv_course_buy.visibility = View.GONE
                        ll_course_bottom.visibility = if (courseDetail?.isComment == true) View.VISIBLE else View.GONE
                        tv_course_reply.visibility = if (courseDetail?.isComment == true) View.VISIBLE else View.GONE
                    }
                }
            }
        })
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ll_course_collect -> {
                mActivity.showLoading()
                // The opposite of the current selection is requested, and the courseCollectHolder
                // result sets the final state.
                presenter?.toggleCourseCollect(courseId, !ll_course_collect.isSelected)
            }
            R.id.tv_course_reply -> {
                RatingReplyDialog(context).build()
                    .setListener(object : RatingReplyDialog.RatingSubmitListener {
                        override fun onSubmit(replyContent: String, rating: Int) {
                            mActivity.showLoading()
                            presenter?.submitCourseReply(courseId, replyContent, rating)
                        }
                    }).show()
            }
            R.id.ll_group_buy -> {  //团购记录
                // The records page opens only when the record icon is visible, which means the
                // last record load was not empty.
                if (iv_group_record.visibility != View.GONE) {
                    val bundle = Bundle()
                    bundle.putInt("course_id", courseId)
                    start(GroupRecordFragment.newInstance(bundle))
                }
            }
            R.id.tv_course_buy -> {
                // This stays false if the detail has not loaded, so the click then goes through
                // the ordinary purchase path.
                groupBuying = (courseDetail != null && courseDetail?.isGroupBy == 1)
                showBuySpecDialog()
            }
            R.id.tv_alone_buy -> {  //单独购买
                groupBuying = false
                showBuySpecDialog()
            }
        }
    }

    /**
     * The detail request starts only after the enter animation, with the loading indicator shown
     * first. Longitude and latitude may be null if the application instance is missing.
     */
    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        UserDataManager.hookClickListener(context, ll_course_collect)
        UserDataManager.hookClickListener(context, tv_course_buy)
        UserDataManager.hookClickListener(context, tv_course_reply)
        UserDataManager.hookClickListener(context, tv_alone_buy)

        mActivity.showLoading()
        val lon = EduApplication.getInstance()?.longitude
        val lat = EduApplication.getInstance()?.latitude
        presenter?.loadCourseDetail(courseId, lon, lat)
    }

    /**
     * 设置viewpage的切换时间
     */
    private fun setupLoopScroller() {
        // The private mScroller field of ViewPager is replaced by reflection with SpeedScroller.
        // If that fails, the exception is printed and the default scroller stays.
        try {
            val mScroller = ViewPager::class.java.getDeclaredField("mScroller")
            mScroller.isAccessible = true
            val scroller = SpeedScroller(context)
            mScroller.set(vp_course_loop, scroller)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showBuySpecDialog() {
        // The dialog and its listener are created once and reused. Only the data bound before each
        // show changes.
        if (specDialog == null) {
            specDialog = CourseSpecDialog(context).build()
                .setListener(object : CourseSpecDialog.CourseSpecSelectListener {
                    override fun onSpecSelected(specData: CourseSpecEntity?) {
                        // The coupon count for the chosen spec is requested before the pay dialog
                        // opens; a missing spec is sent as id 0.
                        presenter?.loadCouponCount(courseId, specData?.specId ?: 0)
                        showOrderPayDialog(specData)
                    }
                })
            specDialog?.setCancelable(false)
        }
        specDialog?.bindData(courseDetail, groupBuying)
        specDialog?.show()
    }

    private fun showOrderPayDialog(specData: CourseSpecEntity?) {
        // The pay dialog is created once. Its listener reads courseId, courseDetail and
        // groupBuying when each action fires, so it always uses the current values.
        if (courseBuyDialog == null) {
            courseBuyDialog = OrderPayDialog(context).initView()
                .setListener(object : OrderPayDialog.OnPayActionListener {
                    override fun onSelectRp(specData: CourseSpecEntity?) {
                        val bundle = Bundle()
                        bundle.putInt("course_id", courseId)
                        bundle.putInt("spec_id", specData?.specId ?: 0)
                        bundle.putInt("user_rp_id", courseDetail?.userRPId ?: 0)
                        bundle.putInt("coupon_id", courseDetail?.userCouponId ?: 0)
                        // Request code 1 is matched in onFragmentResult to apply the chosen red
                        // packet.
                        startForResult(RPSelectFragment.newInstance(bundle), 1)
                    }

                    override fun onSelectCoupon(specData: CourseSpecEntity?) {
                        val bundle = Bundle()
                        bundle.putInt("course_id", courseId)
                        bundle.putInt("spec_id", specData?.specId ?: 0)
                        bundle.putInt("user_coupon_id", courseDetail?.userCouponId ?: 0)
                        // Request code 2 is matched in onFragmentResult to apply the chosen coupon
                        // and recheck the red packet.
                        startForResult(CouponSelectFragment.newInstance(bundle), 2)
                    }

                    override fun onSubmit(payType: Int, specData: CourseSpecEntity?) {
                        mActivity.showLoading()
                        if (groupBuying) {
                            // A group-buy order sends only the course id and pay type, with no
                            // spec, red packet or coupon.
                            presenter?.createGroupBuyOrder(courseId, payType)
                        } else {
                            // A non-group purchase of a reservation course calls
                            // createReserveOrder without a spec id. Every other course goes
                            // through createOrderPay with the selected spec.
                            if (courseDetail != null && (courseDetail?.isReserve ?: 0) == 1) {
                                presenter?.createReserveOrder(courseId, payType, courseDetail?.userRPId ?: 0, courseDetail?.userCouponId ?: 0)
                            } else {
                                presenter?.createOrderPay(courseId, payType, courseDetail?.userRPId ?: 0, courseDetail?.userCouponId ?: 0, specData?.specId ?: 0)
                            }
                        }
                    }
                })
            courseBuyDialog?.setCancelable(false)
        }
        // The spec and course info are rebound on every show, because the dialog instance outlives
        // each purchase attempt.
        courseBuyDialog?.setCourseSpec(specData)
        courseBuyDialog?.setCourseInfo(courseDetail, groupBuying)
        courseBuyDialog?.show()
    }

    /**
     * The pay dialog is shown again after either result, even when data is null and nothing
     * changed.
     */
    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        when (requestCode) {
            1 -> {
                data?.let {
                    // Bundle getters return 0 or 0.0 for missing keys, so an absent selection
                    // clears the red packet.
                    val selectRPId = data.getInt("user_rp_id")
                    val rpMoney = data.getDouble("rp_money")
                    val rpFullMoney = data.getDouble("rp_full_money")
                    courseDetail?.userRPId = selectRPId
                    courseDetail?.rpMoney = rpMoney
                    courseDetail?.rpFullMoney = rpFullMoney
                    courseBuyDialog?.setCourseInfo(courseDetail, groupBuying)
                }
                courseBuyDialog?.show()
            }
            2 -> {
                data?.let {
                    val selectCouponId = data.getInt("user_coupon_id")
                    val couponMoney = data.getDouble("coupon_money")
                    courseDetail?.userCouponId = selectCouponId
                    courseDetail?.couponMoney = couponMoney

                    val price = courseDetail?.price ?: 0.0  //课程原价
                    val rpMoney = courseDetail?.rpMoney ?: 0.0  //红包现有现金
                    val rpFullMoney = courseDetail?.rpFullMoney ?: 0.0  //红包使用的现金满足金额
                    // The red packet is dropped when the coupon leaves too little to pay. With
                    // price 100, coupon 30 and a threshold of 80, 70 is below 80, so userRPId and
                    // rpMoney are reset.
                    if (rpMoney > 0 && price - couponMoney < rpFullMoney) { //选择优惠券后的实付款不满足现金满金额 -> 取消红包的使用
                        courseDetail?.userRPId = 0
                        courseDetail?.rpMoney = 0.0
                    }
                    courseBuyDialog?.setCourseInfo(courseDetail, groupBuying)
                }
                courseBuyDialog?.show()
            }
        }
    }

    companion object {
        /**
         * The bundle should carry "course_id" and may carry "quality_course"; initView reads both.
         */
        fun newInstance(arguments: Bundle): CourseDetailFragment {
            val fragment = CourseDetailFragment()
            fragment.arguments = arguments
            return fragment
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_course_detail
    }

    override fun createPresenter(): InstituteViewModel {
        return InstituteViewModel(context)
    }

    override fun initView(savedInstanceState: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)
        title_bar.setLeftLayoutClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                pop()
            }
        })

        // Missing arguments default to 0 and false, which are the Bundle getter defaults.
        courseId = arguments.getInt("course_id")
        qualityCourse = arguments.getBoolean("quality_course")

        // Clicks from these five views reach onClick, which dispatches on the view id.
        ll_group_buy.setOnClickListener(this)
        ll_course_collect.setOnClickListener(this)
        tv_course_buy.setOnClickListener(this)
        tv_course_reply.setOnClickListener(this)
        tv_alone_buy.setOnClickListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
