/*
 * Shows a view pager with category tabs and, once the enter animation ends, resizes every tab so
 * it is exactly as wide as its text and sits centred in a slot one quarter of the screen wide. The
 * pager, the tabs and the resize are all set up in onEnterAnimationEnd. initView only sets the
 * status bar colour and the back button.
 */
package com.valrelio.hh.education.ui.person

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.valrelio.hh.education.R
import com.valrelio.hh.education.adapter.CategoryPagerAdapter
import com.renvafen.fragmentation.BaseFragment
import com.renvafen.utils.ScreenUtil
import kotlinx.android.synthetic.main.fragment_my_study.*

class MyStudyFragment : BaseFragment() {
    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)

        val viewPager = vp_my_study
        viewPager.adapter = CategoryPagerAdapter(childFragmentManager)
        val tabLayout = tab_my_study
        tabLayout.setupWithViewPager(viewPager)

        //反射重设tab宽度
        tabLayout.post {
            // Running inside post waits until the tabs exist as child views. Any failure in the
            // reflection or the casts goes to the catch, so the tabs not yet handled keep their
            // default layout.
            try {
                //拿到tabLayout的mTabStrip属性
                val mTabStrip = tab_my_study.getChildAt(0) as LinearLayout

                val screenWidth = ScreenUtil.getScreenWidth(mContext)

                for (j in 0 until mTabStrip.childCount) {
                    val tabView = mTabStrip.getChildAt(j)

                    //拿到tabView的mTextView属性  tab的字数不固定一定用反射取mTextView
                    val mTextViewField = tabView.javaClass.getDeclaredField("mTextView")
                    // The field is not public, so access has to be forced before it can be read.
                    // If the tab view's class has no such field, getDeclaredField throws and the
                    // loop stops.
                    mTextViewField.isAccessible = true

                    val mTextView = mTextViewField.get(tabView) as TextView

                    // Removing the padding makes the tab width equal the text width exactly.
                    tabView.setPadding(0, 0, 0, 0)

                    //TextView尚未测量时手动测量宽度
                    var width = mTextView.width
                    if (width == 0) {
                        // measure(0, 0) passes UNSPECIFIED specs, which gives the natural width of
                        // the text before layout.
                        mTextView.measure(0, 0)
                        width = mTextView.measuredWidth

                    }
                    //设置tab的外边距
                    val params = tabView.layoutParams as LinearLayout.LayoutParams
                    params.width = width
                    // Example: a 1080 px screen and 120 px of text give (270 - 120) / 2 = 75 px on
                    // each side, filling a 270 px slot. Text wider than a quarter of the screen
                    // gives a negative margin.
                    val margin = (screenWidth / 4 - width) / 2
                    params.leftMargin = margin
                    params.rightMargin = margin
                    tabView.layoutParams = params
                    tabView.invalidate()
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)

        title_bar.setLeftLayoutClickListener(View.OnClickListener { pop() })
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_my_study
    }
}
