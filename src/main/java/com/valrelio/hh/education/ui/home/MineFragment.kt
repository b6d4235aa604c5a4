/*
 * Shows the user's profile ("mine") screen: a header with avatar, name, phone, points, red
 * packets, coupons and a user tag, plus a list of entries that each open another screen.
 * Navigation never starts fragments directly; every entry posts a StartBrotherEvent carrying a
 * freshly built fragment on RxBus. initView stretches the header under the status bar and wires
 * the click listeners, and onLazyInitView hooks the same views through UserDataManager and
 * pre-fills the header from the cached current user. Each time the screen is shown,
 * onSupportVisible either asks PersonPresenter to reload the user or resets the header to its
 * logged-out look. The callback bound in observeData then fills the header, so it only fires after
 * a logged-in show has called loadUserInfo.
 */
package com.valrelio.hh.education.ui.home

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.valrelio.hh.education.R
import com.valrelio.hh.education.UserPrefs
import com.valrelio.hh.education.UserDataManager
import com.valrelio.hh.education.DateTimeUtil
import com.valrelio.hh.education.base.BasePresenter
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.base.RxBus
import com.valrelio.hh.education.model.UserInfoEntity
import com.valrelio.hh.education.model.event.StartBrotherEvent
import com.valrelio.hh.education.ui.chat.ContactsFragment
import com.valrelio.hh.education.ui.friend.FriendAddFragment
import com.valrelio.hh.education.ui.friend.FriendCircleFragment
import com.valrelio.hh.education.ui.person.FeedbackFragment
import com.valrelio.hh.education.ui.person.MyStudyFragment
import com.valrelio.hh.education.ui.person.PersonPresenter
import com.valrelio.hh.education.ui.person.SettingFragment
import com.valrelio.hh.education.ui.person.TimetableFragment
import com.valrelio.hh.education.ui.person.UserInfoFragment
import com.valrelio.hh.education.ui.wallet.MyCouponFragment
import com.valrelio.hh.education.ui.wallet.RedPacketFragment
import com.renvafen.utils.ImageLoader
import com.renvafen.utils.StatusBarUtil
import com.renvafen.widget.AppTitleBar
import com.renvafen.widget.DividerLine

class MineFragment : MVVMFragment<PersonPresenter>(), View.OnClickListener {

    /**
     * A singleton object rather than an inner class, so it holds no reference to the fragment; it
     * is attached only to the title bar's third right image in initView.
     */
    private object AddFriendClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            RxBus.getInstance().post(StartBrotherEvent(FriendAddFragment()))
        }
    }

    /**
     * Paired with onSupportVisible: leaving this screen passes true to setStatusBarDarkMode and
     * showing it passes false, because this header is drawn under the status bar.
     */
    override fun onSupportInvisible() {
        super.onSupportInvisible()
        StatusBarUtil.setStatusBarDarkMode(getActivity(), true)
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        StatusBarUtil.setStatusBarDarkMode(getActivity(), false)
        val userPrefs = UserPrefs.getInstance()
        // isLogin is a nullable Boolean, null when getInstance returns null, so the comparison
        // with true below treats a missing prefs instance as logged out.
        val isLogin = userPrefs?.isUserLoggedIn()
        if (isLogin == true) {
            // 已登录，加载用户信息
            presenter?.loadUserInfo()
            // The reminder dot shows only for a positive count: 3 shows it, while 0 or a negative
            // value hides it.
            val remindCount = UserDataManager.getPendingInviteCount()
            // Each !! throws NullPointerException if the fragment's view is not created yet or the
            // id is missing from the layout.
            getView()?.findViewById<ImageView>(R.id.iv_new_remind)!!
                .setVisibility(if (remindCount <= 0) View.GONE else View.VISIBLE)
        } else {
            //未登录
            ImageLoader.loadImage(
                context,
                getView()?.findViewById<ImageView>(R.id.iv_user_avatar)!!,
                "",
                R.drawable.ic_user_avatar_default
            )
            // The name field doubles as the login/register prompt, and every view that
            // observeData's callback makes visible is hidden again here, so a previous user's
            // phone, points, red packets, coupons, tag and reminder dot do not linger after
            // logout.
            getView()?.findViewById<TextView>(R.id.tv_user_name)!!.setText("登录/注册")
            getView()?.findViewById<TextView>(R.id.tv_user_phone)!!.setText("")
            getView()?.findViewById<ImageView>(R.id.iv_user_sex)!!.setVisibility(View.GONE)
            getView()?.findViewById<TextView>(R.id.tv_user_phone)!!.setVisibility(View.GONE)
            getView()?.findViewById<TextView>(R.id.tv_user_points)!!.setVisibility(View.GONE)
            getView()?.findViewById<TextView>(R.id.tv_red_packet)!!.setVisibility(View.GONE)
            getView()?.findViewById<TextView>(R.id.tv_user_coupons)!!.setVisibility(View.GONE)
            getView()?.findViewById<ImageView>(R.id.iv_user_tag)!!.setVisibility(View.GONE)
            getView()?.findViewById<ImageView>(R.id.iv_new_remind)!!.setVisibility(View.GONE)
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        // On API 19 and above the header frame grows by the status bar height, the dl_header
        // divider becomes exactly that height and the user info block is pushed down by the same
        // amount. With a 60px status bar, a 200px header becomes 260px and the topMargin gains 60.
        // The casts expect fl_mine_top and dl_header inside a LinearLayout and ll_user_info inside
        // a FrameLayout; another parent throws ClassCastException. Because += is used, running
        // this twice on the same view would add the offset twice.
        val statusBarHeight = StatusBarUtil.getStatusBarHeight(context)
        var layoutParams = getView()?.findViewById<FrameLayout>(R.id.fl_mine_top)?.getLayoutParams() as LinearLayout.LayoutParams
        if (Build.VERSION.SDK_INT >= 19)
            layoutParams.height += statusBarHeight
        layoutParams = getView()?.findViewById<DividerLine>(R.id.dl_header)?.getLayoutParams() as LinearLayout.LayoutParams
        if (Build.VERSION.SDK_INT >= 19)
            layoutParams.height = statusBarHeight
        var userInfoParams = getView()?.findViewById<LinearLayout>(R.id.ll_user_info)?.getLayoutParams() as FrameLayout.LayoutParams
        if (Build.VERSION.SDK_INT >= 19)
            userInfoParams.topMargin += statusBarHeight
        // Only the title bar image uses the separate object listener; every LinearLayout below
        // routes to this fragment's onClick.
        getView()?.findViewById<AppTitleBar>(R.id.title_bar)!!.setRightImage3ClickListener(AddFriendClickListener)
        getView()?.findViewById<LinearLayout>(R.id.ll_user_info)!!.setOnClickListener(this)
        getView()?.findViewById<LinearLayout>(R.id.ll_my_points)!!.setOnClickListener(this)
        getView()?.findViewById<LinearLayout>(R.id.ll_red_packet)!!.setOnClickListener(this)
        getView()?.findViewById<LinearLayout>(R.id.ll_my_coupons)!!.setOnClickListener(this)
        getView()?.findViewById<LinearLayout>(R.id.ll_my_circle)!!.setOnClickListener(this)
        getView()?.findViewById<LinearLayout>(R.id.ll_my_life)!!.setOnClickListener(this)
        getView()?.findViewById<LinearLayout>(R.id.ll_my_study)!!.setOnClickListener(this)
        getView()?.findViewById<LinearLayout>(R.id.ll_my_contacts)!!.setOnClickListener(this)
        getView()?.findViewById<LinearLayout>(R.id.ll_my_timetable)!!.setOnClickListener(this)
        getView()?.findViewById<LinearLayout>(R.id.ll_my_feedback)!!.setOnClickListener(this)
        getView()?.findViewById<LinearLayout>(R.id.ll_my_setting)!!.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // Each id maps to one destination fragment, built fresh on every tap. Ids with no branch,
        // ll_my_points among them, reach the empty else and do nothing.
        when (v.id) {
            R.id.ll_user_info -> {
                RxBus.getInstance().post(StartBrotherEvent(UserInfoFragment()))
            }
            R.id.ll_red_packet -> {
                RxBus.getInstance().post(StartBrotherEvent(RedPacketFragment()))
            }
            R.id.ll_my_coupons -> {
                RxBus.getInstance().post(StartBrotherEvent(MyCouponFragment()))
            }
            R.id.ll_my_circle -> {
                // The circle entry passes an empty bundle, while the life entry below opens the
                // same FriendCircleFragment with "type" set to 1.
                var bundle = Bundle()
                RxBus.getInstance()
                    .post(StartBrotherEvent(FriendCircleFragment.newInstance(bundle)))
            }
            R.id.ll_my_life -> {
                var bundle = Bundle()
                bundle.putInt("type", 1)
                RxBus.getInstance()
                    .post(StartBrotherEvent(FriendCircleFragment.newInstance(bundle)))
            }
            R.id.ll_my_study -> {
                RxBus.getInstance().post(StartBrotherEvent(MyStudyFragment()))
            }
            R.id.ll_my_contacts -> {
                RxBus.getInstance().post(StartBrotherEvent(ContactsFragment()))
            }
            R.id.ll_my_timetable -> {
                RxBus.getInstance().post(StartBrotherEvent(TimetableFragment()))
            }
            R.id.ll_my_feedback -> {
                RxBus.getInstance().post(StartBrotherEvent(FeedbackFragment()))
            }
            R.id.ll_my_setting -> {
                RxBus.getInstance().post(StartBrotherEvent(SettingFragment()))
            }
            else -> {
            }
        }
    }

    override fun observeData() {
        super.observeData()
        // The callback receives the result of loadUserInfo, which onSupportVisible triggers on
        // every show while logged in.
        bindCallback(presenter?.getUserInfoData(), object : Callback<UserInfoEntity> {
            // Fills every header view and makes visible each one that the logged-out branch of
            // onSupportVisible hid.
            override fun accept(entity: UserInfoEntity) {
                ImageLoader.loadImage(
                    context,
                    getView()?.findViewById<ImageView>(R.id.iv_user_avatar)!!,
                    entity.headImage,
                    R.drawable.ic_user_avatar_default
                )
                getView()?.findViewById<TextView>(R.id.tv_user_name)!!.setText(entity.userName)
                getView()?.findViewById<ImageView>(R.id.iv_user_sex)!!.setVisibility(View.VISIBLE)
                // Sex 0 selects the female icon; any other value, 1 or otherwise, selects the male
                // icon.
                getView()?.findViewById<ImageView>(R.id.iv_user_sex)!!.setImageResource(if (entity.sex == 0) R.drawable.ic_user_sex_female else R.drawable.ic_user_sex_male)
                getView()?.findViewById<TextView>(R.id.tv_user_phone)!!.setVisibility(View.VISIBLE)
                getView()?.findViewById<TextView>(R.id.tv_user_phone)!!.setText(entity.phone)
                //积分、红包、优惠券 显示
                getView()?.findViewById<TextView>(R.id.tv_user_points)!!.setVisibility(View.VISIBLE)
                // The points value is formatted through DateTimeUtil.formatNumber before display.
                getView()?.findViewById<TextView>(R.id.tv_user_points)!!.setText(
                    DateTimeUtil.formatNumber(
                        entity.integral
                    )
                )
                getView()?.findViewById<TextView>(R.id.tv_red_packet)!!.setVisibility(View.VISIBLE)
                // The count is placed in front of the unit, so rpCount 5 gives "5个"; the coupon
                // line below does the same with its own unit.
                getView()?.findViewById<TextView>(R.id.tv_red_packet)!!
                    .setText(String.format("%1\$s个", entity.rpCount))
                getView()?.findViewById<TextView>(R.id.tv_user_coupons)!!.setVisibility(View.VISIBLE)
                getView()?.findViewById<TextView>(R.id.tv_user_coupons)!!
                    .setText(String.format("%1\$s张", entity.couponCount))
                //用户标识
                getView()?.findViewById<ImageView>(R.id.iv_user_tag)!!.setVisibility(View.VISIBLE)
                // userType 0 selects the adviser tag; every other value gets the default tag.
                getView()?.findViewById<ImageView>(R.id.iv_user_tag)!!.setImageResource(
                    if (entity.userType == 0) R.drawable.ic_user_tag_adviser else R.drawable.ic_user_tag_default
                )
            }
        })
    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        // These are the same views given listeners in initView. An entry added or removed there
        // should be matched here.
        UserDataManager.hookClickListener(context, getView()?.findViewById<AppTitleBar>(R.id.title_bar)!!.getRightImage3())
        UserDataManager.hookClickListener(context, getView()?.findViewById<LinearLayout>(R.id.ll_user_info)!!)
        UserDataManager.hookClickListener(context, getView()?.findViewById<LinearLayout>(R.id.ll_my_points)!!)
        UserDataManager.hookClickListener(context, getView()?.findViewById<LinearLayout>(R.id.ll_red_packet)!!)
        UserDataManager.hookClickListener(context, getView()?.findViewById<LinearLayout>(R.id.ll_my_coupons)!!)
        UserDataManager.hookClickListener(context, getView()?.findViewById<LinearLayout>(R.id.ll_my_circle)!!)
        UserDataManager.hookClickListener(context, getView()?.findViewById<LinearLayout>(R.id.ll_my_life)!!)
        UserDataManager.hookClickListener(context, getView()?.findViewById<LinearLayout>(R.id.ll_my_study)!!)
        UserDataManager.hookClickListener(context, getView()?.findViewById<LinearLayout>(R.id.ll_my_contacts)!!)
        UserDataManager.hookClickListener(context, getView()?.findViewById<LinearLayout>(R.id.ll_my_timetable)!!)
        UserDataManager.hookClickListener(context, getView()?.findViewById<LinearLayout>(R.id.ll_my_feedback)!!)
        UserDataManager.hookClickListener(context, getView()?.findViewById<LinearLayout>(R.id.ll_my_setting)!!)
        //获取当前登录的用户
        val userPrefs = UserPrefs.getInstance()
        val isLogin = userPrefs?.isUserLoggedIn()
        // Pre-fills the header from the cached user so something shows before the presenter's
        // result arrives. The avatar is loaded from the cached headImage whether or not the user
        // is logged in, and only name and phone switch on isLogin. The returned entity is
        // dereferenced without a null check.
        val userInfoEntity = UserDataManager.getCurrentUser()
        ImageLoader.loadImage(context, getView()?.findViewById<ImageView>(R.id.iv_user_avatar)!!, userInfoEntity.headImage, R.drawable.ic_user_avatar_default)
        getView()?.findViewById<TextView>(R.id.tv_user_name)!!.setText(if (isLogin == true) userInfoEntity.userName else "登录/注册")
        getView()?.findViewById<TextView>(R.id.tv_user_phone)!!.setText(if (isLogin == true) userInfoEntity.phone else "")
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_mine
    }

    /**
     * Each call builds a new PersonPresenter bound to the fragment's current context.
     */
    override fun createPresenter(): PersonPresenter {
        return newPresenter()
    }

    protected fun newPresenter(): PersonPresenter {
        return PersonPresenter(context)
    }

    companion object {

        /**
         * Attaches an empty arguments bundle, and no shown code reads arguments back.
         */
        fun newInstance(): MineFragment {

            val args = Bundle()

            val fragment = MineFragment()
            fragment.setArguments(args)
            return fragment
        }
    }
}
