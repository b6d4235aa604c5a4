/*
 * Lets the user edit their display name. Once the enter animation ends, the field is filled from
 * the current user. The title bar's right action checks the trimmed text and hands it back as a
 * fragment result before closing, and the left action closes without a result.
 */
package com.valrelio.hh.education.ui.person

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.valrelio.hh.education.R
import com.valrelio.hh.education.UserDataManager
import com.renvafen.utils.ToastUtils
import com.renvafen.fragmentation.BaseFragment
import com.renvafen.widget.AppTitleBar

class ChangeNameFragment : BaseFragment() {

    override fun getLayoutId(): Int {
        return R.layout.fragment_change_name
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        val user = UserDataManager.getCurrentUser()
        requireView().findViewById<EditText>(R.id.et_name).setText(user.userName)
        // Prefilling waits for the enter animation to finish. The selection is then set to the
        // text length so the cursor sits after the existing name; for example, a 4-character name
        // puts it at index 4.
        requireView().findViewById<EditText>(R.id.et_name).setSelection(requireView().findViewById<EditText>(R.id.et_name).text.length)
    }

    override fun initView(savedInstanceState: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)
        requireView().findViewById<AppTitleBar>(R.id.title_bar).setLeftLayoutClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                pop()
            }
        })
        requireView().findViewById<AppTitleBar>(R.id.title_bar).setRightTitleClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                var name = requireView().findViewById<EditText>(R.id.et_name).text.toString()
                // Trimming first means input made only of spaces counts as empty, so it is
                // rejected with a toast and the fragment stays open.
                name = name.trim()
                if (name.isEmpty()) {
                    ToastUtils.show(context, "请输入您的昵称")
                    return
                }
                val dataBundle = Bundle()
                // The trimmed name goes back under the key "user_name" with RESULT_OK, and the
                // result is set before pop() so it is attached when this fragment closes.
                dataBundle.putString("user_name", name)
                setFragmentResult(Activity.RESULT_OK, dataBundle)
                pop()
            }
        })
    }
}
