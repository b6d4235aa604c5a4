/*
 * Shows a two-level course category screen: a list of top-level classifies, and for the selected
 * one an image plus tabs and a pager of its child classifies. Loading starts when the enter
 * animation ends, and the result arrives through the courseClassifyHolder callback bound in
 * observeData. That callback refills mClassifyList, picks the entry matching the class_id
 * argument, marks it selected, then sets up the pager and the list. Clicking another list row
 * moves the isSelected flag and selectedIndex to that row and rebuilds the pager from its
 * children. Both adapters are created on first use and later only refreshed with new contents.
 */
package com.valrelio.hh.education.ui.institute

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.valrelio.hh.education.R
import com.valrelio.hh.education.adapter.CourseClassifyAdapter
import com.valrelio.hh.education.adapter.CourseClassifyPagerAdapter
import com.valrelio.hh.education.base.BasePresenter
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.model.CourseClassifyEntity
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.utils.ImageLoader
import com.renvafen.utils.DensityUtils
import com.renvafen.utils.ToastUtils
import kotlinx.android.synthetic.main.fragment_course_classify.*

class CourseClassifyFragment : MVVMFragment<InstituteViewModel>() {

    // Latest top-level classifies; cleared and refilled on every delivery, then handed to
    // setupRecycler.
    private val mClassifyList = ArrayList<CourseClassifyEntity>()
    // Taken from the "class_id" argument (0 when absent) and used only to choose which classify
    // starts selected.
    private var classId: Int = 0
    // Null until the first setupPager call, then reused so later calls only swap its classifies
    // and notify.
    private var classifyPagerAdapter: CourseClassifyPagerAdapter? = null
    // Null until the first setupRecycler call; its selectedIndex records which row is selected.
    private var classifyAdapter: CourseClassifyAdapter? = null

    override fun initView(savedInstanceState: Bundle?) {

        setStatusBarColor(R.color.title_bar_color)

        title_bar.setLeftLayoutClickListener(View.OnClickListener { pop() })

        // Read once here; observeData compares it against classifyId when classifies arrive.
        classId = arguments.getInt("class_id")
    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)

        // Deferred until the enter animation ends; the reply comes back through
        // courseClassifyHolder.
        presenter?.loadCourseClassifies()
    }

    override fun observeData() {
        super.observeData()

        // Example: values with classifyIds [3, 7, 9] and classId 7 give position 1, so entry 7 is
        // flagged, its image and children are shown, and row 1 becomes selectedIndex.
        bindCallback(presenter?.courseClassifyHolder, object : Callback<List<CourseClassifyEntity>> {
            override fun accept(values: List<CourseClassifyEntity>?) {

                mClassifyList.clear()
                // Stays 0 when values is null, empty or has no match, so selectedIndex is 0 even
                // for an empty list.
                var position = 0

                if (values != null && values.isNotEmpty()) {
                    mClassifyList.addAll(values)

                    // falls back to the first classify when none matches classId
                    var selected = mClassifyList[position]

                    for (i in mClassifyList.indices) {
                        val classify = mClassifyList[i]
                        if (classId == classify.classifyId) {
                            selected = classify
                            position = i
                            break
                        }
                    }
                    // Only this entry's flag is set here; the other entries keep the flags they
                    // arrived with.
                    selected.isSelected = true

                    //加载分类图片
                    ImageLoader.loadImage(context, iv_course_classify, selected.image, R.drawable.list_chat_group_place)

                    val courseClassifyList = selected.classifyList
                    // With no children, setupPager is skipped and the pager keeps its earlier
                    // pages, or stays without an adapter on first load.
                    if (courseClassifyList != null && courseClassifyList.isNotEmpty()) {
                        setupPager(selected.classifyId, courseClassifyList)
                    }
                }

                // Runs for empty results too, so the list is still built or refreshed.
                setupRecycler(mClassifyList)

                // Set after setupRecycler because on the first delivery the adapter only exists
                // once that call returns.
                classifyAdapter?.selectedIndex = position
            }
        })
        // Message strings from the presenter are only shown as toasts here.
        bindCallback(presenter?.stringData, object : Callback<String> {
            override fun accept(value: String) {
                ToastUtils.show(context, value)
            }
        })
    }

    // The first call builds the pager adapter on childFragmentManager; later calls reset its
    // classifyId and replace its classifies before notifying.
    private fun setupPager(classifyId: Int, courseClassifyList: List<CourseClassifyEntity>) {
        if (classifyPagerAdapter == null) {
            classifyPagerAdapter = CourseClassifyPagerAdapter(childFragmentManager)
            classifyPagerAdapter?.setClassifyId(classifyId)
            classifyPagerAdapter?.classifies?.addAll(courseClassifyList)

            vp_course_classify.adapter = classifyPagerAdapter
        } else {
            classifyPagerAdapter?.setClassifyId(classifyId)
            classifyPagerAdapter?.classifies?.clear()
            classifyPagerAdapter?.classifies?.addAll(courseClassifyList)
            classifyPagerAdapter?.notifyDataSetChanged()
        }

        // Re-linked on every call so the tabs follow the pager's current pages.
        tab_course_classify.setupWithViewPager(vp_course_classify)

        // size every tab to its text width and give it fixed side margins
        tab_course_classify.post(object : Runnable {
            // Posted so it runs after the tab views exist, when textView.width may already hold a
            // laid-out size.
            public override fun run() {
                try {
                    // The tab strip is taken as the first child, and each tab's text view is read
                    // from its private mTextView field by reflection. Any failure is caught and
                    // printed, leaving tab sizes as they were.
                    val tabStrip = tab_course_classify.getChildAt(0) as LinearLayout
                    for (i in 0 until tabStrip.childCount) {
                        val tabView = tabStrip.getChildAt(i)
                        val mTextViewField = tabView.javaClass.getDeclaredField("mTextView")
                        mTextViewField.setAccessible(true)

                        val textView = mTextViewField.get(tabView) as TextView

                        tabView.setPadding(0, 0, 0, 0)

                        // A width of 0 means the text is not laid out yet; measure(0, 0) uses
                        // UNSPECIFIED specs to get its natural width, e.g. 120 px gives a 120 px
                        // tab with dp2px(30) on each side.
                        var width = textView.width
                        if (width == 0) {
                            textView.measure(0, 0)
                            width = textView.measuredWidth
                        }

                        val params = tabView.layoutParams as LinearLayout.LayoutParams
                        val paddingLR = DensityUtils.dp2px(30)
                        params.leftMargin = paddingLR
                        params.rightMargin = paddingLR
                        params.width = width
                        tabView.layoutParams = params

                        tabView.invalidate()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        })
    }

    // The first call builds the adapter, a vertical LinearLayoutManager and the row click handler;
    // later calls only notify.
    private fun setupRecycler(courseClassifyList: ArrayList<CourseClassifyEntity>) {
        if (classifyAdapter == null) {
            classifyAdapter = CourseClassifyAdapter(context, courseClassifyList, R.layout.recycler_item_course_classify)

            rv_course_classify.layoutManager = LinearLayoutManager(context)
            rv_course_classify.adapter = classifyAdapter

            classifyAdapter?.setOnItemClickListener(object : CommonAdapter.OnItemClickListener {
                override fun onItemClick(itemView: View, position: Int) {

                    // Clicking the row that is already selected does nothing.
                    val previousIndex = classifyAdapter?.selectedIndex ?: 0
                    if (previousIndex != position) {
                        val clicked = classifyAdapter?.getItem(position)
                        val previousItem = classifyAdapter?.getItem(previousIndex)
                        // Both flags change before the notify so the rows redraw with the new
                        // highlight.
                        previousItem?.isSelected = false
                        clicked?.isSelected = true
                        classifyAdapter?.notifyDataSetChanged()

                        ImageLoader.loadImage(context, iv_course_classify, clicked?.image, R.drawable.list_chat_group_place)

                        val childClassifyList = clicked?.classifyList
                        // A clicked classify without children updates the image and highlight but
                        // leaves the pager on the previous pages.
                        if (clicked != null && childClassifyList != null && childClassifyList.isNotEmpty()) {
                            setupPager(clicked.classifyId, childClassifyList)
                        }

                        // Updated last because previousIndex above must read the old selection.
                        classifyAdapter?.selectedIndex = position
                    }
                }
            })

        } else {
            classifyAdapter?.notifyDataSetChanged()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_course_classify
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Each fragment builds its own InstituteViewModel from its context.
    override fun createPresenter(): InstituteViewModel {
        return InstituteViewModel(context)
    }

    companion object {

        /**
         * Callers put "class_id" in args to choose the initially selected classify.
         */
        fun newInstance(args: Bundle): CourseClassifyFragment {

            val fragment = CourseClassifyFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
