/*
 * Shows one institute's courses as a paged, pull-to-refresh list, and opens a course's detail
 * screen when a row is tapped. The end of the enter animation triggers an automatic refresh, which
 * calls loadFirstPage, and scrolling past the end calls loadNextPage; both ask the presenter for a
 * page. Results arrive through the courseListHolder callback, which uses the shared loadingMore
 * flag to decide whether to replace or extend courseList. setupCourseList builds the adapter chain
 * on the first result and only notifies it after that. Errors arrive through stringData.
 */
package com.valrelio.hh.education.ui.institute

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.valrelio.hh.education.R
import com.valrelio.hh.education.adapter.CourseAdapter
import com.valrelio.hh.education.base.BasePresenter
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.model.CourseListEntity
import com.valrelio.hh.education.model.MultiPageEntity
import com.valrelio.hh.education.widget.DividerItemDecoration
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.wrapper.EmptyWrapper
import com.renvafen.adapter.recyclerview.wrapper.LoadMoreWrapper
import com.renvafen.pullrefresh.listener.PullRefreshCallback
import com.renvafen.utils.Logger
import com.renvafen.utils.ToastUtils
import kotlinx.android.synthetic.main.fragment_course_more.*

class CourseMoreFragment : MVVMFragment<InstituteViewModel>() {

    // Stays null until the first result arrives; setupCourseList uses that null to decide whether
    // to build the adapter chain.
    private var courseAdapter: CourseAdapter? = null
    // The outermost adapter: it wraps the EmptyWrapper, which wraps courseAdapter, and it holds
    // the footer state (more, none, failed).
    private var wrapperAdapter: LoadMoreWrapper? = null

    private var instituteId: Int = 0
    // Set just before each request so the result callback knows whether to append (true) or
    // replace (false).
    private var loadingMore: Boolean = false

    // The same instance is handed to CourseAdapter, so changing it and notifying the wrapper
    // updates the rows.
    private val courseList = arrayListOf<CourseListEntity>()

    // Set to 1 on refresh, then overwritten by loadMorePage from each non-empty result;
    // loadNextPage requests this value.
    private var pageIndex = 1

    companion object {
        /**
         * The bundle must carry "institute_id", which initView reads.
         */
        fun newInstance(args: Bundle): CourseMoreFragment {
            val fragment = CourseMoreFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_course_more
    }

    override fun initView(savedInstanceState: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)

        title_bar.setLeftLayoutClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                pop()
            }
        })

        // Throws if no arguments were set; a missing key gives 0.
        instituteId = arguments!!.getInt("institute_id")

        pr_layout.setPullRefreshListener(object : PullRefreshCallback() {
            override fun onRefresh() {
                super.onRefresh()
                loadFirstPage()
            }
        })
    }

    override fun createPresenter(): InstituteViewModel {
        return newViewModel()
    }

    override fun observeData() {
        super.observeData()
        bindCallback(presenter?.courseListHolder, object: Callback<MultiPageEntity<CourseListEntity>> {
            override fun accept(t: MultiPageEntity<CourseListEntity>) {
                // A cached result leaves the refresh indicator running; only a non-cached result
                // stops it.
                if (!t.isCache) {
                    pr_layout.finishRefresh()
                }
                val list = t.list
                if (list != null && list.isNotEmpty()) {
                    // For example, if the first page comes back with loadMorePage 2, the next
                    // load-more request asks for page 2.
                    pageIndex = t.loadMorePage
                    if (loadingMore) {
                        courseList.addAll(list)
                    } else {
                        courseList.clear()
                        courseList.addAll(list)
                        // Turns the footer back on in case an earlier load reached the end.
                        wrapperAdapter?.setHasMoreData()
                    }
                    setupCourseList(courseList)
                } else {
                    if (loadingMore) {
                        // An empty page while loading more means the end was reached; rows already
                        // shown are kept.
                        wrapperAdapter?.setNoMoreData()
                    } else {
                        // An empty first page clears the list, so the EmptyWrapper shows its empty
                        // view.
                        courseList.clear()
                        setupCourseList(courseList)
                    }
                }
            }
        })
        bindCallback(presenter?.stringData, object : Callback<String> {
            override fun accept(msg: String?){
                // On any error, the refresh stops, the footer shows a failure and the list is left
                // unchanged.
                pr_layout.finishRefresh()
                wrapperAdapter?.setLoadMoreFailed()
                ToastUtils.show(context, msg)
            }
        })
    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        pr_layout.autoRefresh()
    }

    private fun loadFirstPage() {
        loadingMore = false
        pageIndex = 1
        presenter?.loadInstituteCourses(instituteId, 0, 10, pageIndex)
    }

    override fun loadNextPage() {
        super.loadNextPage()
        // Same request as loadFirstPage, but with the current pageIndex and append mode.
        loadingMore = true
        Logger.i("正在加载第: ${pageIndex}页数据.........")
        presenter?.loadInstituteCourses(instituteId, 0, 10, pageIndex)
    }

    private fun setupCourseList(courseList: ArrayList<CourseListEntity>) {
        if (courseAdapter == null) {
            courseAdapter = CourseAdapter(context, courseList, R.layout.recycler_item_institute_course)
            setLinearLayoutManager(rv_course_list, 1)
            rv_course_list.addItemDecoration(
                    DividerItemDecoration(mActivity, 0,
                            1, mActivity.resources.getColor(R.color.line_color)))
            val emptyWrapper = object : EmptyWrapper(context, courseAdapter) {
                override fun onBindEmptyView(emptyView: View) {
                    super.onBindEmptyView(emptyView)
                    emptyView.findViewById<TextView>(R.id.tv_empty_title).text = "暂无课程"
                }
            }
            emptyWrapper.setEmptyView(R.layout.view_loading_data_empty)
            // The wrapper chain is created only once, so later data updates keep the same adapters
            // and item decoration.
            wrapperAdapter = createLoadMoreWrapper(emptyWrapper, rv_course_list)
            rv_course_list.adapter = wrapperAdapter
            courseAdapter?.setOnItemClickListener(object : CommonAdapter.OnItemClickListener {
                override fun onItemClick(v: View?, position: Int) {
                    val course = courseAdapter?.getItem(position)
                    val bundle = Bundle()
                    // If the item or its subjectId is null, course_id is set to 0.
                    bundle.putInt("course_id", course?.subjectId ?: 0)
                    start(CourseDetailFragment.newInstance(bundle))
                }
            })
        } else {
            // courseAdapter already holds courseList, so notifying the outer wrapper is enough to
            // show the new rows.
            wrapperAdapter?.notifyDataSetChanged()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    protected fun newViewModel(): InstituteViewModel {
        return InstituteViewModel(context)
    }
}
