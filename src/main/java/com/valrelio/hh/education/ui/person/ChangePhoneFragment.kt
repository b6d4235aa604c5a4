/*
 * Changes the user's bound phone number in two presenter calls: first request a verification code
 * for a new number, then submit that number with the code. Button clicks run local checks, show a
 * loading indicator and call the presenter. Results come back through three callbacks registered
 * in observeData (a sent code, a completed change and an error message), and each of them hides
 * the loading indicator. Subscriptions made here go through addDisposable so they are released
 * together with the fragment's others.
 */
package com.valrelio.hh.education.ui.person

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.valrelio.hh.education.R
import com.valrelio.hh.education.UserDataManager
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.base.RxSchedulers
import com.jakewharton.rxbinding2.widget.RxTextView
import com.renvafen.utils.StringUtils
import com.renvafen.utils.ToastUtils
import com.renvafen.widget.AppTitleBar
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit

class ChangePhoneFragment : MVVMFragment<PersonPresenter>(), View.OnClickListener {

    override fun createPresenter(): PersonPresenter {
        return PersonPresenter(context)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_change_phone
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)

        // combineLatest emits only once both fields have emitted. textChanges emits the current
        // text on subscription, so the submit button's enabled state is set at once and then
        // recomputed on each edit in either field; it is true only when neither field is empty.
        Observable.combineLatest<CharSequence, CharSequence, Boolean>(
            RxTextView.textChanges(
                requireView().findViewById<EditText>(
                    R.id.et_user_phone
                )
            ),
            RxTextView.textChanges(
                requireView().findViewById<EditText>(
                    R.id.et_check_code
                )
            ),
            InputValidator.instance
        )
            .subscribe { aBoolean ->
                requireView().findViewById<Button>(R.id.btn_submit).isEnabled = aBoolean
            }.let { addDisposable(it) }

        val user = UserDataManager.getCurrentUser()
        // The current number is shown through StringUtils.formatPhone, apart from the new number
        // typed into et_user_phone.
        requireView().findViewById<TextView>(R.id.tv_user_phone).text = StringUtils.formatPhone(user.phone)
    }

    override fun initView(savedInstanceState: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)
        requireView().findViewById<AppTitleBar>(R.id.title_bar).setLeftLayoutClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                pop()
            }
        })
        requireView().findViewById<TextView>(R.id.tv_obtain_code).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btn_submit).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_obtain_code -> {
                val phone = requireView().findViewById<EditText>(R.id.et_user_phone).text.toString().trim()
                // Sending a code needs a non-empty number that passes StringUtils.isMobile. Either
                // failure shows a toast and returns before any loading indicator or request.
                if (phone.isEmpty()) {
                    ToastUtils.show(context, "请输入新手机号码")
                    return
                }
                if (!StringUtils.isMobile(phone)) {
                    ToastUtils.show(context, "请输入正确的手机号码")
                    return
                }
                // Loading stays visible until a callback in observeData hides it, either on
                // success or on an error message.
                mActivity.showLoading()
                presenter?.sendMobileChangeCode(phone)
            }
            R.id.btn_submit -> {
                // Here the only gate is the button's enabled state, which needs both fields
                // non-empty; the values are trimmed before being passed to changePhone.
                val phone = requireView().findViewById<EditText>(R.id.et_user_phone).text.toString().trim()
                val code = requireView().findViewById<EditText>(R.id.et_check_code).text.toString().trim()
                mActivity.showLoading()
                presenter?.changePhone(phone, code)
            }
        }
    }

    override fun observeData() {
        super.observeData()
        bindCallback(
            presenter?.getCommonData(), object : Callback<Any> {
                override fun accept(o: Any?) {
                    //发送成功
                    requireView().findViewById<TextView>(R.id.tv_obtain_code).isEnabled = false
                    // The interval fires at once and then every second. take(60) limits it to
                    // ticks 0 to 59, which IncreaseTimeMapper turns into elapsed seconds 1 to 60.
                    val disposable = Observable.interval(0, 1, TimeUnit.SECONDS)
                        .take(60)
                        .map(IncreaseTimeMapper.instance)
                        .compose(RxSchedulers.transformer<Long>())
                        .subscribe(object : Consumer<Long> {
                            override fun accept(increaseTime: Long) {
                                // Marking the link selected on the first tick switches it to its
                                // countdown state; the last tick clears it again.
                                if (increaseTime == 1L) {
                                    requireView().findViewById<TextView>(R.id.tv_obtain_code).isSelected = true
                                }
                                // The label shows the remaining seconds, 60 minus elapsed: the
                                // first tick shows 59 and the last shows 0.
                                requireView().findViewById<TextView>(R.id.tv_obtain_code).text = String.format("重新获取%1\$ss", 60 - increaseTime)
                                // At 60 elapsed seconds, the final tick, the link is re-enabled,
                                // deselected and given its default label, replacing the 0 just
                                // written.
                                if (increaseTime == 60L) {
                                    requireView().findViewById<TextView>(R.id.tv_obtain_code).isEnabled = true
                                    requireView().findViewById<TextView>(R.id.tv_obtain_code).isSelected = false
                                    requireView().findViewById<TextView>(R.id.tv_obtain_code).text = "获取验证码"
                                }
                            }
                        })
                    // Registering the countdown means it is disposed along with the fragment's
                    // other subscriptions.
                    addDisposable(disposable)
                    mActivity.hideLoading()
                    ToastUtils.show(context, "验证码已发送")
                }
            })
        bindCallback(
            presenter?.objectData, object : Callback<Any?> {
                override fun accept(o: Any?) {
                    // A completed change hides the loading indicator, confirms with a toast and
                    // closes this screen.
                    mActivity.hideLoading()
                    ToastUtils.show(context, "绑定成功")
                    pop()
                }
            })
        bindCallback(
            presenter?.stringData, object : Callback<String> {
                // An error message from the presenter hides the loading indicator and is shown as
                // a toast. The fragment stays open so the user can try again.
                override fun accept(errMsg: String) {
                    mActivity.hideLoading()
                    ToastUtils.show(context, errMsg)
                }
            })
    }
}
