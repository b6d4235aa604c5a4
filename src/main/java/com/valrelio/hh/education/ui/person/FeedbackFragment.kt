/*
 * Collects free-text feedback, sends it through PersonPresenter and reacts to the result. Any
 * value on objectData shows a non-cancelable thank-you dialog and closes the screen, while a
 * string on stringData is shown as a toast. The loading indicator shown before sending is hidden
 * by either callback.
 */
package com.valrelio.hh.education.ui.person

import android.os.Bundle
import com.valrelio.hh.education.R
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.widget.ActionSuccessDialog
import com.renvafen.utils.ToastUtils
import kotlinx.android.synthetic.main.fragment_feedback.*

class FeedbackFragment : MVVMFragment<PersonPresenter>() {

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun initView(savedInstanceState: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)
        title_bar.setLeftLayoutClickListener { pop() }
        // The input is trimmed, so whitespace-only text counts as empty and gets a toast without
        // contacting the presenter.
        btn_submit.setOnClickListener {
            val feedback = et_feedback.text.toString().trim()
            if (feedback.isEmpty()) {
                ToastUtils.show(context, "请输入反馈内容")
            } else {
                mActivity.showLoading()
                presenter?.sendFeedback(feedback)
            }
        }
    }

    override fun createPresenter(): PersonPresenter {
        return createViewModel()
    }

    protected fun createViewModel(): PersonPresenter {
        return PersonPresenter(context)
    }

    override fun observeData() {
        super.observeData()
        bindCallback(presenter?.objectData, Callback<Any> { _ ->
            mActivity.hideLoading()
            ActionSuccessDialog(context).build()
                    .setTitleText("感谢您的意见")
                    .setCancelable(false)
                    .show()
            // pop() runs right after show() and does not wait for the dialog to be dismissed.
            pop()
        })
        // The message is shown as it is, and the screen stays open so the user can try again.
        bindCallback(presenter?.stringData, Callback<String> { t ->
            mActivity.hideLoading()
            ToastUtils.show(context, t)
        })
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_feedback
    }
}
