/*
 * Shows the user's coupons in a tabbed pager and lets them redeem an exchange code. Once the enter
 * animation ends, the pager gets its adapter and is linked to the tab strip. A posted task then
 * resizes each tab to its text width. The title bar's right action opens the code dialog, which
 * hands the code to the presenter's redeemCode. Either observer registered in observeData closes
 * the loading indicator that the submit step opened, and then shows a success dialog or a toast.
 */
package com.valrelio.hh.education.ui.wallet

import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.valrelio.hh.education.R
import com.valrelio.hh.education.R.id as ViewIds
import com.valrelio.hh.education.adapter.CouponPagerAdapter
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.widget.ActionSuccessDialog
import com.valrelio.hh.education.widget.CouponExchangeDialog
import com.renvafen.utils.ScreenUtil
import com.renvafen.utils.ToastUtils
import com.renvafen.widget.AppTitleBar

class MyCouponFragment : MVVMFragment<WalletPresenter>() {

    override fun getLayoutId(): Int = R.layout.fragment_my_coupon

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        // The pager is filled here rather than in initView, so the tabs are built only after the
        // enter transition finishes.
        requireView().findViewById<ViewPager>(ViewIds.vp_my_coupon).setAdapter(CouponPagerAdapter(childFragmentManager))
        requireView().findViewById<TabLayout>(ViewIds.tab_my_coupon).setupWithViewPager(requireView().findViewById<ViewPager>(ViewIds.vp_my_coupon))
        // Shrink each tab to its text width and center it within its half of the screen
        requireView().findViewById<TabLayout>(ViewIds.tab_my_coupon).post(object : Runnable {
            // This runs after the tab strip's layout pass, when tab text widths are usually known.
            // The zero-width fallback below covers any tab not yet laid out.
            override fun run() {
                try {
                    // The strip is the TabLayout's first child, cast to LinearLayout. A cast
                    // failure lands in the catch below and leaves the default tab sizes.
                    var mTabsLinearLayout = requireView().findViewById<TabLayout>(ViewIds.tab_my_coupon).getChildAt(0) as LinearLayout
                    var screenWidth = ScreenUtil.getScreenWidth(context)
                    // Each tab gets half the screen. For example, with a screen 1080 wide, margin
                    // is 540.
                    var margin = screenWidth / 2
                    var tabChildCount= mTabsLinearLayout.childCount
                    for (i in 0 ..tabChildCount - 1){
                        var tabView = mTabsLinearLayout.getChildAt(i)
                        // Reads the tab view's private mTextView through reflection. If the field
                        // is absent, NoSuchFieldException is caught and the tabs are left as they
                        // are.
                        var mTextViewField = tabView.javaClass.getDeclaredField("mTextView")
                        mTextViewField.setAccessible(true)

                        var mTextView = mTextViewField.get(tabView) as TextView

                        tabView.setPadding(0,0,0,0)
                        var width = 0
                        width = mTextView.width
                        if (width == 0) {
                            // A measure spec of 0 is UNSPECIFIED, so measuredWidth becomes the
                            // text's natural width.
                            mTextView.measure(0, 0)
                            width = mTextView.measuredWidth
                        }

                        var params = tabView.layoutParams as LinearLayout.LayoutParams
                        params.width = width
                        // The leftover space is split equally on both sides. With margin 540 and
                        // width 140, each side gets 200, and the tab spans 140 + 400 = 540.
                        params.leftMargin = (margin - width) / 2
                        params.rightMargin = (margin - width) / 2

                        tabView.layoutParams = params
                        tabView.invalidate()
                    }
                }catch (e:Exception){
                    e.printStackTrace()
                }
            }
        })
    }

    override fun initView(savedInstanceState: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)
        requireView().findViewById<AppTitleBar>(ViewIds.title_bar).setLeftLayoutClickListener(object :  View.OnClickListener{
            override fun onClick(v: View?) {
                pop()
            }
        })
        requireView().findViewById<AppTitleBar>(ViewIds.title_bar).setRightTitleClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The dialog can't be cancelled by back or outside touch. It closes only through
                // its own buttons, and dismissal hides the keyboard.
                CouponExchangeDialog(context).build()
                        .setNegativeListener(null)
                        .setSubmitListener(object : CouponExchangeDialog.CouponSubmitListener {
                            override fun onSubmit(code: String) {
                                // This loading indicator stays up until one of the two observers
                                // in observeData fires.
                                mActivity.showLoading()
                                presenter?.redeemCode(code)
                            }
                        })
                        .setOnDismissListener(object : DialogInterface.OnDismissListener {
                            override fun onDismiss(dialog: DialogInterface?) {
                                onCodeDialogDismiss()
                            }
                        })
                        .setCancelable(false)
                        .show()
            }
        })
    }

    /** The code dialog opens the keyboard (InputDialogStyle is stateVisible); it goes with the dialog. */
    private fun onCodeDialogDismiss() {
        hideSoftInput()
    }

    override fun createPresenter(): WalletPresenter {
        return WalletPresenter(context)
    }

    override fun observeData() {
        super.observeData()
        // The payload is ignored. Any value on objectData is treated as a successful redemption.
        bindCallback(presenter?.objectData, object:Callback<Any> {
            override fun accept(data: Any?) {
                mActivity.hideLoading()
                ActionSuccessDialog(context).build()
                    .setTitleText("兑换成功")
                    .setCancelable(false)
                    .show()
            }
        })
        // Messages from stringData, such as redemption errors, also end the loading state before
        // the toast is shown.
        bindCallback(presenter?.stringData, object : Callback<String>{
            override fun accept(data: String?) {
                mActivity.hideLoading()
                ToastUtils.show(context, data)
            }
        })
    }
}
