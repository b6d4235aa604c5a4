/*
 * Runs the registration screen, where the user enters a phone number, requests an SMS code, types
 * the code and a password, ticks the agreement, and submits. Clicks call PersonPresenter, and its
 * published data is handled in observeData. A code result starts a 60-second countdown on the code
 * button, a registration result opens LoginActivity with the phone number and pops this fragment,
 * and string data is shown as a toast. The submit button is enabled only while all three fields
 * are filled and the agreement toggle is selected.
 */
package com.valrelio.hh.education.ui.person

import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.CharacterStyle
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import com.valrelio.hh.education.R
import com.valrelio.hh.education.base.BasePresenter
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.base.RxSchedulers
import com.valrelio.hh.education.ui.LoginActivity
import com.jakewharton.rxbinding2.widget.RxTextView
import com.renvafen.utils.StringUtils
import com.renvafen.utils.ToastUtils
import io.reactivex.Observable
import io.reactivex.functions.Function3
import kotlinx.android.synthetic.main.fragment_register.*
import java.util.concurrent.TimeUnit

class RegisterFragment : MVVMFragment<PersonPresenter>(), View.OnClickListener {

    /**
     * Consumes the back press by popping this fragment rather than passing it to the host.
     */
    override fun onBackPressedSupport(): Boolean {
        pop()
        return true
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_obtain_code -> {
                val phone = et_user_phone.text.toString().trim()
                if (phone.isEmpty()) {
                    ToastUtils.show(mContext, "请输入您的手机号码")
                    return
                }
                if (!StringUtils.isMobile(phone)) {
                    ToastUtils.show(mContext, "请输入正确的手机号码")
                    return
                }
                // The loading indicator shown here is hidden when one of the presenter callbacks
                // in observeData runs.
                mActivity.showLoading()
                presenter?.sendSmsCode(phone)
            }
            R.id.btn_submit -> {
                val phoneStr = et_user_phone.text.toString().trim()
                val checkCode = et_check_code.text.toString().trim()
                val userPassword = et_user_password.text.toString().trim()
                // This relies on the enabled-state gate set up in onEnterAnimationEnd, which
                // requires all three fields to be non-empty and the agreement to be selected.
                mActivity.showLoading()
                presenter?.register(phoneStr, userPassword, checkCode)
            }
            R.id.iv_agree_protocol -> {
                iv_agree_protocol.isSelected = !iv_agree_protocol.isSelected
                val content = et_user_phone.text.toString().trim()
                // Writing the same text back makes textChanges emit, so the gate reads isSelected
                // again and updates the submit button. setSelection puts the cursor back at the
                // end, because setText moves it.
                et_user_phone.setText(content)
                et_user_phone.setSelection(content.length)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)

        // combineLatest waits for one emission from each field, and textChanges emits the current
        // text on subscribe, so the button state is set at once. isSelected is only read inside
        // the combiner, so toggling it re-runs the gate only through a text emission.
        Observable.combineLatest(
                RxTextView.textChanges(et_user_phone),
                RxTextView.textChanges(et_check_code),
                RxTextView.textChanges(et_user_password),
                Function3<CharSequence, CharSequence, CharSequence, Boolean> { phone, code, pwd -> phone.isNotEmpty() && code.isNotEmpty() && pwd.isNotEmpty() && iv_agree_protocol.isSelected }
        ).subscribe { enable -> btn_submit.isEnabled = enable }.let { addDisposable(it) }

        val first = "点击勾选即表示您已阅读并同意"
        val builder = SpannableStringBuilder("$first$serviceTitle$titleJoiner$privacyTitle")
        // The same colour span is attached twice through CharacterStyle.wrap, because a single
        // span object can occupy only one range in a Spannable.
        val foregroundSpan = ForegroundColorSpan(0xff108ee9.toInt())
        builder.setSpan(CharacterStyle.wrap(foregroundSpan), first.length, first.length + serviceTitle.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        // The +1 skips titleJoiner, which is one character long. This range runs from 27 to the end
        // and covers privacyTitle.
        builder.setSpan(CharacterStyle.wrap(foregroundSpan), first.length + serviceTitle.length + 1, builder.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        // Tapping the service agreement title starts a web page fragment with the url passed in
        // the bundle. The span below does the same for the privacy title with a different page.
        builder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val bundle = Bundle()
                bundle.putString("url", "http://www.xingchen.example/explain.html?type=3")
                start(com.valrelio.hh.education.ui.web.WebViewFragment.newInstance(bundle))
            }

            // Not calling super stops ClickableSpan from applying its link colour and underline,
            // so the foreground colour set above stays and no underline is drawn.
            override fun updateDrawState(ds: TextPaint?) {
                ds?.isUnderlineText = false
            }
        }, first.length, first.length + serviceTitle.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        builder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val bundle = Bundle()
                bundle.putString("url", "http://www.xingchen.example/explain.html?type=2")
                start(com.valrelio.hh.education.ui.web.WebViewFragment.newInstance(bundle))
            }

            override fun updateDrawState(ds: TextPaint?) {
                ds?.isUnderlineText = false
            }
        }, first.length + serviceTitle.length + 1, builder.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        tv_agree_protocol.text = builder
        // LinkMovementMethod routes taps to the ClickableSpans; without it they do not respond.
        tv_agree_protocol.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun initView(savedInstanceState: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)

        title_bar.setLeftLayoutClickListener(View.OnClickListener { pop() })

        tv_obtain_code.setOnClickListener(this)
        btn_submit.setOnClickListener(this)
        iv_agree_protocol.setOnClickListener(this)
    }

    override fun createPresenter(): PersonPresenter {
        return newPresenter()
    }

    override fun observeData() {
        super.observeData()

        // Runs when the presenter publishes the code-request result. Disabling the button blocks
        // another request until the countdown ends.
        bindCallback(presenter?.getCommonData(), Callback {
            // 更新View
            tv_obtain_code.isEnabled = false
            // interval emits 0 to 59 over 60 ticks, and the mapper turns these into 1 to 60, so
            // the label counts down from 59s to 0s. The first tick arrives at once because the
            // initial delay is 0. On tick 60 the button is enabled again and its original text
            // restored.
            val codeDisposable = Observable.interval(0, 1, TimeUnit.SECONDS)
                    .take(60)
                    .map(IncrementMapper)
                    .compose<Long>(RxSchedulers.transformer<Long>())
                    .subscribe({ increaseTime ->
                        if (increaseTime == 1L) {
                            tv_obtain_code.isSelected = true
                        }
                        tv_obtain_code.text = String.format("已发送(%1\$ss)", 60 - increaseTime)
                        if (increaseTime == 60L) {
                            tv_obtain_code.isEnabled = true
                            tv_obtain_code.isSelected = false
                            tv_obtain_code.text = "获取验证码"
                        }
                    })
            addDisposable(codeDisposable)

            mActivity.hideLoading()
            ToastUtils.show(mContext, "验证码已发送")
        })

        bindCallback(presenter?.objectData, Callback {
            mActivity.hideLoading()
            ToastUtils.show(mContext, "注册成功")

            // The phone number is read from the field when the callback runs and passed to
            // LoginActivity as the user_account extra.
            val phone = et_user_phone.text.toString().trim()
            startActivity(Intent(mContext, LoginActivity::class.java).putExtra("user_account", phone))
            pop()
        })

        bindCallback(presenter?.stringData, Callback {
            mActivity.hideLoading()
            ToastUtils.show(mContext, it)
        })
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_register
    }

    protected fun newPresenter(): PersonPresenter {
        return PersonPresenter(mContext)
    }

    companion object {

        /**
         * The span offsets in onEnterAnimationEnd are computed from these lengths, and the +1
         * there assumes titleJoiner stays one character long.
         */
        private val serviceTitle = "《星辰学堂平台服务协议》"
        private val titleJoiner = "和"
        private val privacyTitle = "《星辰学堂隐私政策》"
    }
}
