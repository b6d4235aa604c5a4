/*
 * Shows the guide pages in a ViewPager. The user can leave only through the start button, shown on
 * the page at index 3. Tapping it stores that the first run is over, opens MainActivity and
 * finishes this activity.
 */
package com.valrelio.hh.education.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.View
import com.valrelio.hh.education.R
import com.valrelio.hh.education.UserPrefs
import com.valrelio.hh.education.adapter.GuideAdapter
import kotlinx.android.synthetic.main.activity_welcome.*

class WelcomeActivity: Activity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        vp_guide.adapter = GuideAdapter(this)
        vp_guide.setOnPageChangeListener(object :ViewPager.SimpleOnPageChangeListener(){
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Every other position hides the button again, so swiping back from the last page
                // removes it; INVISIBLE keeps its layout space.
                iv_start_app.visibility = if (position == 3) View.VISIBLE else View.INVISIBLE
            }
        })

        iv_start_app.setOnClickListener {
            UserPrefs.getInstance()?.setFirstRun(false)
            startActivity(Intent(this@WelcomeActivity, MainActivity::class.java))
            finish()
        }
    }

    override fun onBackPressed() {
        // 引导页屏蔽返回键
    }
}
