/*
 * Drives a password-reset screen. A checked phone number is sent to the presenter to request a
 * verification code, and the four fields are submitted together to reset the password. Presenter
 * results come back through three bound callbacks: code sent, reset done, or an error message, and
 * each hides the loading indicator that onClick showed. After a code is sent, a one-second timer
 * disables the code button and counts down for 60 ticks before restoring it. The submit button is
 * enabled only while all four fields are non-empty, tracked from the end of the enter animation.
 */
package com.valrelio.hh.education.ui.person

import android.os.Bundle
import android.view.View
import com.valrelio.hh.education.R
import com.valrelio.hh.education.base.BasePresenter
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.base.RxSchedulers
import com.jakewharton.rxbinding2.widget.RxTextView
import com.renvafen.utils.ToastUtils
import com.renvafen.utils.StringUtils
import io.reactivex.Observable
import kotlinx.android.synthetic.main.fragment_forget_pwd.*
import java.util.concurrent.TimeUnit

class ForgetPwdFragment : MVVMFragment<PersonPresenter>(), View.OnClickListener {

    override fun getLayoutId(): Int = R.layout.fragment_forget_pwd

    override fun createPresenter(): PersonPresenter = newPresenter()

    override fun initView(bundle: Bundle?) {
        //设置状态栏颜色
        setStatusBarColor(R.color.title_bar_color)
        title_bar.setLeftLayoutClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                pop()
            }
        })
        tv_obtain_code.setOnClickListener(this)
        btn_submit.setOnClickListener(this)
    }

    override fun observeData() {
        super.observeData()

        bindCallback(presenter?.getCommonData()) {
            //验证码已经发送，处理UI，倒计时60秒
            tv_obtain_code.isEnabled = false
            // interval emits 0, 1, 2 and so on, starting at once. take(60) stops after 59, and
            // CountIncrementer shifts these to 1..60, so the label reads 59s down to 0s.
            val countTimer = Observable.interval(0, 1, TimeUnit.SECONDS)
                .take(60)//设置循环60次
                .map(CountIncrementer)//循环中的数字转换
                .compose(RxSchedulers.transformer())
                .subscribe { increaseTime ->
                    if (increaseTime == 1L) {
                        // The first tick marks the button selected for the countdown look.
                        tv_obtain_code.isSelected = true
                    }
                    tv_obtain_code.text = String.format("已发送(%1\$ss)", 60 - increaseTime)
                    // The last tick (60) restores the enabled, unselected button and its original
                    // text.
                    if (increaseTime == 60L) {
                        tv_obtain_code.isEnabled = true
                        tv_obtain_code.isSelected = false
                        tv_obtain_code.text = "获取验证码"//设置初始值
                    }
                }
            addDisposable(countTimer)

            mActivity.hideLoading()
            ToastUtils.show(context, "验证码已发送")
        }

        bindCallback(presenter?.objectData) {
            mActivity.hideLoading()
            ToastUtils.show(context, "重置密码成功")
            pop()
        }

        bindCallback(presenter?.stringData) {
            mActivity.hideLoading()
            ToastUtils.show(context, it)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_obtain_code -> {
                //获取手机号码
                val mobile = et_user_phone.text.toString().trim()
                // An empty number is rejected before the format check, so each case gets its own
                // message.
                if (mobile.isEmpty()) {
                    ToastUtils.show(context, "请输入您的手机号码")
                    return
                }
                if (!StringUtils.isMobile(mobile)) {
                    ToastUtils.show(context, "请输入正确的手机号码")
                    return
                }

                mActivity.showLoading()
                presenter?.sendPasswordChangeCode(mobile)
            }
            R.id.btn_submit -> {
                //获取界面数据
                val mobile = et_user_phone.text.toString().trim()
                val code = et_check_code.text.toString().trim()
                val password = et_user_password.text.toString().trim()
                val confirmPwd = et_confirm_password.text.toString().trim()
                mActivity.showLoading()
                // Apart from the submit button's enabled state, nothing is checked here, and the
                // presenter takes the code as its last argument.
                presenter?.updatePassword(mobile, password, confirmPwd, code)
            }
        }
    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        // combineLatest emits only after every field has emitted once, and textChanges emits the
        // current text on subscribe, so the button state is set right away.
        val submitEnabled = Observable.combineLatest(RxTextView.textChanges(et_user_phone), RxTextView.textChanges(et_check_code),
            RxTextView.textChanges(et_user_password), RxTextView.textChanges(et_confirm_password), FieldsValidator)
        addDisposable(submitEnabled.subscribe {
            btn_submit.isEnabled = it
        })
    }

    /**
     * 生成
     * @return Presenter
     */
    protected fun newPresenter(): PersonPresenter = PersonPresenter(context)

    /**
     * Back pops this fragment and returns true so the event goes no further.
     */
    override fun onBackPressedSupport(): Boolean {
        pop()
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
