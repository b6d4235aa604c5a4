/*
 * Hosts the root fragment container. It loads MainFragment into fl_content only on first creation,
 * and applies a translucent status bar and horizontal fragment transitions. It also resets the
 * EaseUI notifier on every resume and the shared RxBus on destroy.
 */
package com.valrelio.hh.education.ui

import android.os.Bundle
import com.valrelio.hh.education.R
import com.valrelio.hh.education.UserPrefs
import com.valrelio.hh.education.base.RxBus
import com.valrelio.hh.education.ui.main.MainFragment
import com.hyphenate.easeui.controller.EaseUI
import com.renvafen.fragmentation.BaseActivity
import com.renvafen.fragmentation.anim.DefaultHorizontalAnimator
import com.renvafen.fragmentation.anim.FragmentAnimator
import com.renvafen.utils.ActivityUtil
import com.renvafen.utils.Logger
import com.renvafen.utils.StatusBarUtil

class MainActivity : BaseActivity() {
    override fun onDestroy() {
        super.onDestroy()
        RxBus.getInstance().reset()
    }

    override fun onResume() {
        super.onResume()
        EaseUI.getInstance().notifier.reset()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    override fun initView(savedInstanceState: Bundle?) {
        ActivityUtil.init(this)
        statusBarMode = StatusBarUtil.translucentStatusBar(this, true)

        // The elvis runs loadRootFragment only when savedInstanceState is null, so a recreated
        // activity keeps the restored fragments instead of stacking a second MainFragment.
        savedInstanceState ?: loadRootFragment(R.id.fl_content, MainFragment.newInstance())
        // 日志中不输出 token 明文
        val token = UserPrefs.getInstance()?.getUserToken()
        Logger.d("token>>>>${if (token != null) "***" else null}")
    }

    override fun onCreateFragmentAnimator(): FragmentAnimator {
        return DefaultHorizontalAnimator()
    }
}
