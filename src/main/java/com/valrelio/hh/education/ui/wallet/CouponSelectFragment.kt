/*
 * Lets the user pick a coupon for one course and spec, or clear the choice, and hands the pick
 * back to the opening fragment as a fragment result. The course id, spec id and current user
 * coupon id come from the arguments and are sent with every loadSelectCoupon request. That request
 * returns the whole list at once through selectedCouponsData, so there is no paging. The title
 * bar's right action opens a redeem dialog that calls redeemCode. Success arrives through
 * objectData and reloads the list, and any failure arrives through stringData.
 */
package com.valrelio.hh.education.ui.wallet

import android.app.Activity
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.valrelio.hh.education.R
import com.valrelio.hh.education.R.id as Ids
import com.valrelio.hh.education.adapter.SelectableCouponAdapter
import com.valrelio.hh.education.base.BasePresenter
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.model.CouponListEntity
import com.valrelio.hh.education.widget.ActionSuccessDialog
import com.valrelio.hh.education.widget.CouponExchangeDialog
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.wrapper.EmptyWrapper
import com.renvafen.utils.ToastUtils
import com.renvafen.pullrefresh.PullRefreshLayout
import com.renvafen.pullrefresh.listener.PullRefreshCallback
import com.renvafen.widget.AppTitleBar

/**
 * 选择优惠券
 */
class CouponSelectFragment : MVVMFragment<WalletPresenter>() {

    companion object {
        fun newInstance(args: Bundle): CouponSelectFragment {
            val couponSelectFragment = CouponSelectFragment()
            couponSelectFragment.arguments = args
            return couponSelectFragment
        }
    }

    //课程id
    private var courseId: Int = 0
    //规格id
    private var specId: Int = 0
    //用户优惠券id
    private var userCouponId: Int = 0
    private var couponAdapter: SelectableCouponAdapter? = null
    /**
     * Kept as a field because later calls to showCoupons notify this outermost adapter instead of
     * rebuilding the chain.
     */
    private var emptyWrapper: EmptyWrapper? = null
    private val couponList = ArrayList<CouponListEntity>()

    override fun getLayoutId(): Int {
        return R.layout.fragment_coupon_select
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        // Loading waits until the enter animation has finished, then starts through the refresh
        // listener set in initView.
        requireView().findViewById<PullRefreshLayout>(Ids.pr_layout).autoRefresh()
    }

    override fun initView(savedInstanceState: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)
        requireView().findViewById<AppTitleBar>(Ids.title_bar).setLeftLayoutClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Going back through the title bar pops without setting a fragment result.
                pop()
            }
        })
        courseId = arguments!!.getInt("course_id")
        specId = arguments!!.getInt("spec_id")
        userCouponId = arguments!!.getInt("user_coupon_id")
        requireView().findViewById<AppTitleBar>(Ids.title_bar)
                .setRightTitleClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        CouponExchangeDialog(context).build()
                                .setNegativeListener(null)
                                .setSubmitListener(object : CouponExchangeDialog.CouponSubmitListener{
                                    override fun onSubmit(data: String) {
                                        // The loading overlay shown here is hidden both by
                                        // objectData on success and by stringData on failure.
                                        mActivity.showLoading()
                                        presenter?.redeemCode(data)
                                    }
                                })
                                .setCancelable(false)
                                .show()
                    }
                })
        requireView().findViewById<TextView>(Ids.tv_coupon_cancel)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val bundle: Bundle = Bundle()
                        // Clearing the choice returns the same keys as a selection, but with id 0
                        // and money 0.0. It uses RESULT_OK rather than a cancelled result.
                        bundle.putInt("user_coupon_id", 0)
                        bundle.putDouble("coupon_money", 0.0)
                        setFragmentResult(Activity.RESULT_OK, bundle)
                        pop()
                    }
                })
        requireView().findViewById<PullRefreshLayout>(Ids.pr_layout)
            .setPullRefreshListener(object : PullRefreshCallback() {
                override fun onRefresh() {
                    super.onRefresh()
                    refreshData()
                }
            })
    }

    override fun observeData() {
        super.observeData()
        bindCallback(presenter?.selectedCouponsData,
            object : Callback<List<CouponListEntity>> {
                override fun accept(data: List<CouponListEntity>?) {
                    requireView().findViewById<PullRefreshLayout>(Ids.pr_layout).finishRefresh()
                    // The list is cleared before the null or empty check, so an empty or missing
                    // reply leaves no stale coupons and the empty view appears.
                    couponList.clear()
                    if (data == null || data.isEmpty()) {
                        showCoupons(couponList)
                        return
                    }
                    couponList.addAll(data)
                    showCoupons(couponList)
                }
            })

        bindCallback(presenter?.objectData, object : Callback<Any> {
            override fun accept(data: Any?) {
                // Every objectData result is treated as a successful redeem, so the overlay from
                // the redeem submission is closed first.
                mActivity.hideLoading()
                // A successful redeem shows this dialog and reloads the list, so the new coupon
                // can be selected.
                ActionSuccessDialog(context).build()
                        .setTitleText("兑换成功")
                        .setCancelable(false)
                        .show()
                refreshData()
            }
        })

        bindCallback(presenter?.stringData, object : Callback<String> {
            override fun accept(data: String) {
                // stringData reports failures from both redeeming and loading, so it hides the
                // overlay and stops the refresh indicator whichever one failed.
                mActivity.hideLoading()
                requireView().findViewById<PullRefreshLayout>(Ids.pr_layout).finishRefresh()
                ToastUtils.show(context, data)
            }
        })
    }

    private fun refreshData() {
        // Each refresh reloads the full list for the same course, spec and user coupon id. There
        // is no page state to reset.
        presenter?.loadSelectCoupon(courseId, specId, userCouponId)
    }

    override fun createPresenter(): WalletPresenter {
        return WalletPresenter(context)
    }

    /**
     * The first call builds SelectableCouponAdapter around couponList and registers the click
     * listener once. Later calls only notify the empty wrapper, because couponList is changed in
     * place.
     */
    private fun showCoupons(data: ArrayList<CouponListEntity>) {
        if (couponAdapter == null) {
            couponAdapter = SelectableCouponAdapter(context, data,
                R.layout.recycler_item_select_coupon)
            requireView().findViewById<RecyclerView>(Ids.rv_coupon_list)
                    .layoutManager = LinearLayoutManager(context)
            emptyWrapper = object : EmptyWrapper(context, couponAdapter) {
                override fun onBindEmptyView(emptyView: View) {
                    super.onBindEmptyView(emptyView)
                    val tvTitle = emptyView.findViewById<TextView>(R.id.tv_empty_title)
                    tvTitle.text = "暂无可用优惠券"
                }
            }
            emptyWrapper?.setEmptyView(R.layout.view_loading_data_empty)
            requireView().findViewById<RecyclerView>(Ids.rv_coupon_list)
                    .adapter = emptyWrapper

            couponAdapter?.setOnItemClickListener( object : CommonAdapter.OnItemClickListener{
                override fun onItemClick(view: View?, position: Int) {
                    // The item is read from the adapter's own list, which is couponList. If
                    // getItem returns null, the result falls back to id 0 and money 0.0, the same
                    // values the cancel button sends.
                    val couponEntity = couponAdapter?.getItem(position)
                    val bundle: Bundle = Bundle()
                    // The "user_coupon_id" result is filled from the entity's couponId, and
                    // "coupon_money" from its money.
                    bundle.putInt("user_coupon_id", couponEntity?.couponId ?: 0)
                    bundle.putDouble("coupon_money", couponEntity?.money ?: 0.0)
                    setFragmentResult(Activity.RESULT_OK, bundle)
                    pop()
                }
            })
        } else {
            // Notifying the empty wrapper rather than the inner adapter lets it switch between the
            // empty view and the items when the list size changes.
            emptyWrapper?.notifyDataSetChanged()
        }
    }
}
