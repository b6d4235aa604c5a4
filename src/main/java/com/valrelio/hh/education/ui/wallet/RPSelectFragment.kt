/*
 * Lets the user pick a red packet for a course purchase, or clear the choice, and hands the result
 * back to the caller. The caller passes ids through newInstance, and initView reads them. When the
 * enter animation ends, autoRefresh fires the refresh listener, which asks the presenter for
 * usable red packets. Results arrive on selectedRedPacketsData, replace the shared redPackets list
 * and are drawn by showRedPackets. Tapping an item or the cancel view sets a RESULT_OK bundle and
 * pops the fragment.
 */
package com.valrelio.hh.education.ui.wallet

import android.app.Activity
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.valrelio.hh.education.R
import com.valrelio.hh.education.R.id as ViewIds
import com.valrelio.hh.education.adapter.RedPacketAdapter
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.model.RedPacketEntity
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.wrapper.EmptyWrapper
import com.renvafen.utils.ToastUtils
import com.renvafen.pullrefresh.PullRefreshLayout
import com.renvafen.pullrefresh.listener.PullRefreshCallback
import com.renvafen.widget.AppTitleBar

class RPSelectFragment : MVVMFragment<WalletPresenter>() {

    override fun getLayoutId(): Int = R.layout.fragment_rp_select

    companion object Factory {
        /**
         * The args bundle should carry course_id, spec_id, user_rp_id and coupon_id. Bundle.getInt
         * reads any missing key as 0.
         */
        fun newInstance(args: Bundle):RPSelectFragment{
            val fragment = RPSelectFragment()
            fragment.setArguments(args)
            return fragment
        }
    }

    private var courseId = 0
    private var specId = 0
    private var couponId = 0
    private var userRpId = 0
    private var adapter: RedPacketAdapter? = null
    private var emptyAdapter: EmptyWrapper? = null
    /**
     * This single list instance is handed to the adapter once and then changed in place. Later
     * refreshes therefore only need a notify call.
     */
    private val redPackets = ArrayList<RedPacketEntity>()

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        // The refresh goes through the listener set in initView, so loading depends on initView
        // having run first.
        requireView().findViewById<PullRefreshLayout>(ViewIds.pr_layout).autoRefresh()
    }

    override fun initView(savedInstanceState: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)
        requireView().findViewById<AppTitleBar>(ViewIds.title_bar).setLeftLayoutClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                pop()
            }
        })

        // arguments!! throws if the fragment was created without a bundle, for example directly
        // rather than through newInstance.
        courseId = arguments!!.getInt("course_id")
        specId = arguments!!.getInt("spec_id")
        userRpId = arguments!!.getInt("user_rp_id")
        couponId = arguments!!.getInt("coupon_id")
        requireView().findViewById<TextView>(ViewIds.tv_rp_cancel).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val bundle = Bundle()
                // An id of 0 and a money of 0.0 signal that no red packet is chosen. Unlike an
                // item pick, this bundle has no rp_full_money key.
                bundle.putInt("user_rp_id", 0)
                bundle.putDouble("rp_money", 0.0)
                setFragmentResult(Activity.RESULT_OK, bundle)
                pop()
            }
        })
        requireView().findViewById<PullRefreshLayout>(ViewIds.pr_layout).setPullRefreshListener(object: PullRefreshCallback(){
            override fun onRefresh() {
                super.onRefresh()
                loadRedPackets()
            }
        })
    }

    override fun createPresenter(): WalletPresenter {
        return WalletPresenter(context)
    }

    override fun observeData() {
        super.observeData()
        // The list is cleared before it is refilled. A null or empty reply leaves it empty, so the
        // empty view appears.
        bindCallback(presenter?.selectedRedPacketsData, object : Callback<List<RedPacketEntity>>{
            override fun accept(data: List<RedPacketEntity>?) {
                requireView().findViewById<PullRefreshLayout>(ViewIds.pr_layout).finishRefresh()
                redPackets.clear()
                if (data != null && !data.isEmpty()) {
                    redPackets.addAll(data)
                }
                showRedPackets(redPackets)
            }
        })
        bindCallback(presenter?.stringData, object : Callback<String>{
            override fun accept(data: String?) {
                // On an error message the spinner stops, and the previously shown list stays
                // untouched.
                requireView().findViewById<PullRefreshLayout>(ViewIds.pr_layout).finishRefresh()
                ToastUtils.show(context, data)
            }
        })
    }

    private fun loadRedPackets() {
        presenter?.loadSelectRedPacket(courseId, specId, couponId, userRpId)
    }
    
    private fun showRedPackets(list: ArrayList<RedPacketEntity>) {
        // The first call builds the adapter, the layout manager and the empty wrapper. Later calls
        // only notify, which works because list is the same redPackets object every time.
        if (adapter == null) {
            adapter = RedPacketAdapter(context, list, R.layout.recycler_item_select_rp)
            requireView().findViewById<RecyclerView>(ViewIds.rv_red_packet).layoutManager = LinearLayoutManager(context)
            emptyAdapter = object : EmptyWrapper(context, adapter) {
                override fun onBindEmptyView(emptyView: View) {
                    super.onBindEmptyView(emptyView)
                    val tvTitle = emptyView.findViewById<TextView>(R.id.tv_empty_title)
                    // Sets the title shown when no red packet is available.
                    tvTitle.text = "暂无可用红包"
                }
            }
            emptyAdapter?.setEmptyView(R.layout.view_loading_data_empty)
            requireView().findViewById<RecyclerView>(ViewIds.rv_red_packet).setAdapter(emptyAdapter)
            adapter?.setOnItemClickListener(object : CommonAdapter.OnItemClickListener{
                override fun onItemClick(view: View?, position: Int) {
                    // If getItem returns null, the result falls back to id 0 and amounts of 0.0,
                    // the same as clearing the choice.
                    val item = adapter?.getItem(position)
                    val data = Bundle()
                    data.putInt("user_rp_id", item?.rpId ?: 0)
                    data.putDouble("rp_money", item?.money ?: 0.0)
                    data.putDouble("rp_full_money", item?.fullMoney ?: 0.0)
                    setFragmentResult(Activity.RESULT_OK, data)
                    pop()
                }
            })
        } else {
            // The notify goes to the wrapper so it can switch between the empty view and the real
            // rows.
            emptyAdapter?.notifyDataSetChanged()
        }
    }
}
