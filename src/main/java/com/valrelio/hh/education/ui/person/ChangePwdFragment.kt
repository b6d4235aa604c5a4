/*
 * Lets the user change a password using a phone verification code. The phone number is checked
 * before the presenter is asked to send a code, the submit button stays disabled until all four
 * fields have text, and submit passes the form to the presenter. Results come back through three
 * presenter data sources bound in observeData: the getCommonData callback starts a 60-second
 * resend countdown, any objectData value closes the screen, and a stringData message is shown as a
 * toast. The loading indicator is shown before each request, and each of these callbacks hides it.
 */
package com.valrelio.hh.education.ui.person

import android.os.Bundle
import android.view.View
import com.valrelio.hh.education.R
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.base.RxSchedulers
import com.jakewharton.rxbinding2.widget.RxTextView
import com.renvafen.utils.StringUtils
import com.renvafen.utils.ToastUtils
import io.reactivex.Observable
import io.reactivex.functions.Function4
import kotlinx.android.synthetic.main.fragment_change_pwd.*
import java.util.concurrent.TimeUnit

class ChangePwdFragment : MVVMFragment<PersonPresenter>(), View.OnClickListener {

    /**
     * Both branches read trimmed text. Only the code request checks the phone number here; submit
     * sends all four values with no local checks and relies on the enabled state set in
     * onEnterAnimationEnd.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_obtain_code -> {
                val phone = et_user_phone.text.toString().trim()
                when {
                    phone.isEmpty() -> ToastUtils.show(context, "请输入您的手机号码")
                    !StringUtils.isMobile(phone) -> ToastUtils.show(context, "请输入正确的手机号码")
                    else -> {
                        // Loading is shown only after the phone passes both checks, so an empty or
                        // malformed number never leaves the indicator up.
                        mActivity.showLoading()
                        presenter?.sendPasswordChangeCode(phone)
                    }
                }
            }
            R.id.btn_submit -> {
                val phone = et_user_phone.text.toString().trim()
                val code = et_check_code.text.toString().trim()
                val password = et_user_password.text.toString().trim()
                val confirmPassword = et_confirm_password.text.toString().trim()
                mActivity.showLoading()
                // Arguments go in the order phone, password, confirmation, code, which differs
                // from the order the fields are read above.
                presenter?.updatePassword(phone, password, confirmPassword, code)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * combineLatest emits only after each of the four text streams has emitted once.
     * RxTextView.textChanges emits the current text on subscription, so the button state is set
     * right away. For example, with the phone and both passwords filled but the code empty, the
     * result is false and submit stays disabled.
     */
    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        val observablePhone = RxTextView.textChanges(et_user_phone)
        val observableCode = RxTextView.textChanges(et_check_code)
        val observablePwd = RxTextView.textChanges(et_user_password)
        val observablePwd2 = RxTextView.textChanges(et_confirm_password)
        // Submit is only enabled once every field has some input
        Observable.combineLatest(observablePhone, observableCode, observablePwd, observablePwd2, Function4 { phone: CharSequence, code: CharSequence, pwd: CharSequence, pwd2: CharSequence ->
            phone.isNotEmpty() && code.isNotEmpty() && pwd.isNotEmpty() && pwd2.isNotEmpty()
        }).subscribe { enable ->
            btn_submit.isEnabled = enable
        }.let { addDisposable(it) }
    }

    override fun initView(savedInstanceState: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)
        title_bar.setLeftLayoutClickListener { pop() }
        tv_obtain_code.setOnClickListener(this)
        btn_submit.setOnClickListener(this)
    }

    override fun createPresenter(): PersonPresenter {
        return createViewModel()
    }

    protected fun createViewModel(): PersonPresenter {
        return PersonPresenter(context)
    }

    override fun observeData() {
        super.observeData()
        // Disabling the button first blocks repeat requests until the countdown ends. interval(0,
        // 1s) emits 0 at once and then one value each second; take(60) stops after 59, and map
        // shifts the range to 1..60.
        bindCallback(presenter?.getCommonData(), Callback<Any> { _ ->
            tv_obtain_code.isEnabled = false
            // 60 second countdown before another code can be requested
            val codeDisposable = Observable.interval(0, 1, TimeUnit.SECONDS)
                    .take(60)
                    .map { it + 1L }
                    .compose(RxSchedulers.transformer())
                    .subscribe { increaseTime ->
                        if (increaseTime == 1L) {
                            // The selected state is switched on at the first tick and off again at
                            // the last.
                            tv_obtain_code.isSelected = true
                        }
                        // Shows the remaining seconds: tick 1 gives 59, tick 59 gives 1, and tick
                        // 60 gives 0 before the block below replaces the text.
                        tv_obtain_code.text = String.format("已发送(%1\$ss)", 60 - increaseTime)
                        // The stream ends after this tick, so this is the only point where the
                        // button is enabled again and its label is restored.
                        if (increaseTime == 60L) {
                            tv_obtain_code.isEnabled = true
                            tv_obtain_code.isSelected = false
                            tv_obtain_code.text = "获取验证码"
                        }
                    }
            // addDisposable registers the countdown with the fragment's other subscriptions.
            addDisposable(codeDisposable)
            mActivity.hideLoading()
            ToastUtils.show(context, "验证码已发送")
        })
        // Any value on objectData is treated as a successful change, and pop() closes the screen.
        bindCallback(presenter?.objectData, Callback<Any> { _ ->
            mActivity.hideLoading()
            ToastUtils.show(context, "修改密码成功")
            pop()
        })
        // stringData carries a message that is shown as it is. Both code requests and submits can
        // end here, so the loading shown by either is cleared.
        bindCallback(presenter?.stringData, Callback<String> { t ->
            mActivity.hideLoading()
            ToastUtils.show(context, t)
        })
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_change_pwd
    }
}
