/*
 * Shows one adviser's profile: summary fields fill fixed views and the HTML detail renders in a
 * WebView built in code. After the enter animation it configures the WebView and asks
 * AdviserViewModel for the detail, whose results arrive through the LiveData bindings in
 * observeData. The chat button asks for confirmation, then opens chat directly or, for a paid
 * adviser, shows a pay dialog whose submission requests an order. The order result starts Alipay
 * or WeChat payment, and a successful payment shows a notice and then opens chat.
 */
package com.valrelio.hh.education.ui.adviser

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.valrelio.hh.education.AlipayHelper
import com.valrelio.hh.education.R
import com.valrelio.hh.education.WXPayManager
import com.valrelio.hh.education.api.HttpSubscriber
import com.valrelio.hh.education.base.BasePresenter
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.base.RxSchedulers
import com.valrelio.hh.education.model.AdviserDetailEntity
import com.valrelio.hh.education.model.CourseSpecEntity
import com.valrelio.hh.education.model.HttpResult
import com.valrelio.hh.education.model.OrderPayModel
import com.valrelio.hh.education.ui.chat.ChatHomeFragment
import com.valrelio.hh.education.widget.ActionSuccessDialog
import com.valrelio.hh.education.widget.OrderPayDialog
import com.renvafen.utils.ToastUtils
import com.renvafen.utils.ImageLoader
import com.renvafen.widget.AppTitleBar
import com.renvafen.widget.MessageDialog
import com.tencent.mm.sdk.modelpay.PayReq
import com.tencent.mm.sdk.openapi.WXAPIFactory
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe

@SuppressLint("SetJavaScriptEnabled")
class AdviserDetailFragment : MVVMFragment<AdviserViewModel>() {
    /**
     * Read from "adviser_id" in initView and sent with both the detail load and the order request.
     */
    private var adviserId: Int = 0

    /**
     * Null until the detail callback stores it; the chat button ignores taps while it is null.
     */
    private var adviserDetail: AdviserDetailEntity? = null

    /**
     * Created in initView; every use is null-safe, so calls made before creation are skipped.
     */
    private var webView: WebView? = null

    /**
     * Built on first use and then reused; each showing refreshes its adviser.
     */
    private var payDialog: OrderPayDialog? = null


    override fun createPresenter(): AdviserViewModel {
        return AdviserViewModel(context)
    }

    override fun getLayoutId(): Int = R.layout.fragment_adviser_detail

    /**
     * Needs webView and mActivity, since the cache path comes from the activity's cache dir.
     * Images load automatically only on KitKat and later.
     */
    private fun initWebSettings() {
        val ws = webView?.settings
        ws?.setLoadsImagesAutomatically(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        ws?.setJavaScriptEnabled(true)

        //设置存储，可用html5
        ws?.setDomStorageEnabled(true)
        //设置离线8M存储（可存储路径在本地data里）
        ws?.setAppCacheMaxSize(8 * 1024 * 1024)
        val cachePath = mActivity!!.cacheDir.absolutePath
        ws?.setAppCachePath(cachePath)
        //设置文件访问
        ws?.setAllowFileAccess(true)
        //开启离线存储功能
        ws?.setAppCacheEnabled(true)
    }
    

    /**
     * The listener and the non-cancelable flag are set once, when the dialog is built. The adviser
     * is set on every call, so a reloaded detail is reflected. Submitting shows loading and
     * requests the order with the chosen pay type; orderPayLiveData later hides that loading.
     */
    private fun showPayDialog() {
        if (payDialog == null) {
            payDialog = OrderPayDialog(context).initView()
                    .setListener(object : OrderPayDialog.OnPayActionListener {
                        override fun onSubmit(type: Int, entity: CourseSpecEntity?) {
                            mActivity!!.showLoading()
                            presenter?.requestOrderPay(adviserId, type)
                        }

                        override fun onSelectRp(entity: CourseSpecEntity?) {

                        }

                        override fun onSelectCoupon(entity: CourseSpecEntity?) {

                        }
                    })
            payDialog?.setCancelable(false)
        }
        payDialog?.setAdviser(adviserDetail)
        payDialog?.show()
    }

    /**
     * If the detail has not loaded, "ease_id" is put as null.
     */
    private fun startChat() {
        val args = Bundle()
        args.putString("ease_id", adviserDetail?.easeId)
        start(ChatHomeFragment.newInstance(args))
    }

    /**
     * Posting on the chat button's view runs the block on the main thread, even when called from a
     * pay callback. startChat runs right after the dialog is shown, not after it closes.
     */
    private fun showPaySuccess() {
        //延时400毫秒弹出支付成功提示并进入聊天
        view!!.findViewById<TextView>(R.id.tv_adviser_chat).postDelayed(object : Runnable {
            override fun run() {
                ActionSuccessDialog(context).build()
                        .setTitleText("支付成功")
                        .setCancelable(false)
                        .show()
                startChat()
            }

        }, 400)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The WebView is created in code, so the fragment tears it down itself: it is detached
        // from its container first, then destroyed.
        view!!.findViewById<LinearLayout>(R.id.ll_adviser_info).removeView(webView)
        webView?.destroy()
    }

    /**
     * The loading shown here is hidden by the detail callback or by the stringData callback.
     */
    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        initWebSettings()
        mActivity!!.showLoading()
        presenter?.loadAdviserDetail(adviserId)
    }

    /**
     * pauseTimers acts on every WebView in the process, not just this one, so onSupportVisible
     * must resume them.
     */
    override fun onSupportInvisible() {
        super.onSupportInvisible()
        webView?.onPause()
        webView?.pauseTimers()
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        webView?.onResume()
        webView?.resumeTimers()
    }

    override fun initView(savedInstanceState: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)

        view!!.findViewById<AppTitleBar>(R.id.title_bar).setLeftLayoutClickListener(View.OnClickListener { pop() })

        // arguments!! throws if the fragment has no arguments; a missing key yields 0.
        adviserId = arguments!!.getInt("adviser_id")
        // Sized MATCH_PARENT in both directions inside ll_adviser_info.
        webView = WebView(context)
        val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        webView?.layoutParams = params
        view!!.findViewById<LinearLayout>(R.id.ll_adviser_info).addView(webView)

        view!!.findViewById<TextView>(R.id.tv_adviser_chat)
                .setOnClickListener {
                    if (adviserDetail != null) {
                        MessageDialog(context).builder()
                                .setTitle("提示")
                                .setMessage("是否咨询该顾问?")
                                .setNegativeButton(getString(R.string.cancel), null)
                                .setPositiveButton(getString(R.string.confirm), View.OnClickListener {
                                    // A null amount counts as 0.0, so only a positive amount leads
                                    // to payment: null or 0.0 opens chat, while 99.0 opens the pay
                                    // dialog.
                                    if (adviserDetail?.adviserAmount ?: 0.0 > 0)
                                        showPayDialog()
                                    else startChat()
                                })
                                .show()

                    }

                }
    }

    override fun observeData() {
        super.observeData()
        bindCallback(presenter?.detailLiveData, object : Callback<AdviserDetailEntity> {

            override fun accept(t: AdviserDetailEntity) {
                mActivity!!.hideLoading()
                ImageLoader.loadImage(context, view!!.findViewById<ImageView>(R.id.iv_adviser_avatar), t.avatar, R.drawable.ic_user_avatar_default)
                view!!.findViewById<TextView>(R.id.tv_adviser_name).text = t.username
                view!!.findViewById<TextView>(R.id.tv_adviser_label).text = t.label
                view!!.findViewById<TextView>(R.id.tv_city_name).text = t.adviserAddress
                view!!.findViewById<TextView>(R.id.tv_school_name).text = t.adviserUnit
                view!!.findViewById<TextView>(R.id.tv_school_profile).text = t.summary

                // A null detailHtml falls back to placeholder text; with a null base URL the page
                // loads as about:blank.
                webView?.loadDataWithBaseURL(null, t.detailHtml ?: "顾问详情", "text/html", "UTF-8", null)
                // Stored only after the views are filled; from then on the chat button responds.
                adviserDetail = t
            }
        })

        bindCallback(presenter?.orderPayLiveData, object : Callback<OrderPayModel> {
            override fun accept(t: OrderPayModel) {
                mActivity!!.hideLoading()

                val payData = t.data
                // Type 1 uses the Alipay string, which is empty when null, and type 2 uses the
                // WeChat data. Any other type only hides loading.
                when (t.payType) {
                    1 -> {//支付宝
                        AlipayHelper(context, payData.aliPay ?: "").pay(object : AlipayHelper.PayCallback {
                            override fun onSuccess() {
                                showPaySuccess()
                            }

                            override fun onError(error: Int) {
                                ToastUtils.show(context, "支付失败，请重试")
                            }

                            override fun onPending() {

                            }

                            override fun onCancel() {
                                ToastUtils.show(context, "支付取消")
                            }

                        })
                    }
                    2 -> {
                        val wxPay = payData.wxPay
                        // Each WeChat outcome is emitted as an HttpResult with a message and a
                        // code, "0" on success and a negative code otherwise. It passes through
                        // RxSchedulers.transformer to the subscriber below, whose onSuccess shows
                        // the success notice and whose onError toasts the message.
                        Observable.create(ObservableOnSubscribe<HttpResult<Any>> { emitter ->
                            val msgApi = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", true)
                            msgApi.registerApp("YOUR_WX_APP_ID")
                            // Without WeChat installed, code "-1" is emitted and no pay request is
                            // sent.
                            if (!msgApi.isWXAppInstalled) {
                                emitter.onNext(HttpResult("微信未安装", "-1", null, false))
                                return@ObservableOnSubscribe
                            }

                            val request = PayReq()
                            // The manager gets the order's pay data, a new PayReq and the API
                            // before the request is sent.
                            WXPayManager.getInstance()?.init(wxPay, request, msgApi)
                            WXPayManager.getInstance()?.sendPayRequest(object : WXPayManager.WXPayCallback {
                                override fun onSuccess() {
                                    emitter.onNext(HttpResult("支付成功", "0", null, false))
                                }

                                override fun onError(errorCode: Int) {
                                    emitter.onNext(HttpResult("支付失败，请重试", "-1", null, false))
                                }

                                override fun onDenied() {
                                    emitter.onNext(HttpResult("支付拒绝", "-4", null, false))
                                }

                                override fun onCancel() {
                                    emitter.onNext(HttpResult("支付取消", "-2", null, false))
                                }

                                override fun onUnknown() {
                                    emitter.onNext(HttpResult("支付返回", "-9", null, false))
                                }
                            })
                        }).compose(RxSchedulers.transformer<HttpResult<Any>>())
                                .subscribeWith(object : HttpSubscriber<Any>() {
                                    override fun onSuccess(data: Any?, isCache: Boolean) {
                                        showPaySuccess()
                                    }

                                    override fun onError(message: String) {
                                        ToastUtils.show(context, message)
                                    }

                                })
                    }

                    else -> {

                    }
                }
            }

        })

        // Toasts any plain message from the view model and ends the loading started by a detail or
        // order request.
        bindCallback(presenter?.stringData, object : Callback<String> {
            override fun accept(t: String) {
                mActivity!!.hideLoading()
                ToastUtils.show(context, t)
            }
        })
    }

    companion object {
        /**
         * args must contain "adviser_id"; initView reads it.
         */
        fun newInstance(args: Bundle): AdviserDetailFragment {
            val fragment = AdviserDetailFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
