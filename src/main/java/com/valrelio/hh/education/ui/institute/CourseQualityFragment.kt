/*
 * Shows a paged list of quality courses with pull-to-refresh and load-more. Once the enter
 * animation ends, the pull-refresh layout starts a refresh, and refresh() asks the view model for
 * page 1. Results come back through courseQualityListHolder, which replaces or extends courseList
 * depending on the loading flag and then calls setupList. setupList builds the adapter chain on
 * the first result and only notifies it after that. Errors arrive through stringData, which stops
 * the refresh indicator and marks load-more as failed.
 */
package com.valrelio.hh.education.ui.institute

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.valrelio.hh.education.R
import com.valrelio.hh.education.adapter.CourseGroupAdapter
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.model.CourseListEntity
import com.valrelio.hh.education.model.MultiPageEntity
import com.renvafen.adapter.recyclerview.wrapper.EmptyWrapper
import com.renvafen.adapter.recyclerview.wrapper.LoadMoreWrapper
import com.renvafen.pullrefresh.listener.PullRefreshCallback
import com.renvafen.utils.Logger
import com.renvafen.utils.ToastUtils
import kotlinx.android.synthetic.main.fragment_course_quality.*

class CourseQualityFragment : MVVMFragment<InstituteViewModel>() {
    private var courseAdapter: CourseGroupAdapter? = null
    // Outermost adapter set on the RecyclerView, built in setupList. It stays null until the first
    // result, so the ?. calls on it do nothing before then.
    private var loadMoreAdapter: LoadMoreWrapper? = null
    // True when the latest request came from loadNextPage, false when it came from refresh().
    private var loading = false
    private val courseList = ArrayList<CourseListEntity>()
    // Page number sent with the next request, taken from loadMorePage of each non-empty result.
    private var page = 1

    override fun getLayoutId(): Int {
        return R.layout.fragment_course_quality
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        // Loading waits for the enter animation to finish and is started through the pull-refresh
        // layout, so its indicator shows.
        pr_layout.autoRefresh()
    }

    override fun initView(savedInstanceState: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)
        title_bar.setLeftLayoutClickListener {
            pop()
        }
        pr_layout.setPullRefreshListener(object :
                PullRefreshCallback() {
            override fun onRefresh() {
                super.onRefresh()
                // A manual pull and the automatic refresh above both reach refresh().
                refresh()
            }
        })
    }

    override fun createPresenter(): InstituteViewModel {
        return InstituteViewModel(context)
    }

    override fun observeData() {
        super.observeData()
        bindCallback(presenter?.courseQualityListHolder, Callback<MultiPageEntity<CourseListEntity>> {
            // A cached result leaves the refresh indicator running, so it only stops when a
            // non-cached result or an error arrives.
            if (!it.isCache) {
                pr_layout.finishRefresh()
            }
            val list = it.list
            if (list != null && list.isNotEmpty()) {
                // The page only advances when a non-empty page arrives. After an empty or failed
                // load-more, the next loadNextPage asks for the same page again.
                page = it.loadMorePage
                // loading is set by refresh() or loadNextPage() before each request and decides here
                // whether the page is appended or replaces the list.
                if (loading) {
                    courseList.addAll(list)
                } else {
                    courseList.clear()
                    courseList.addAll(list)
                    loadMoreAdapter?.setHasMoreData()
                }
                setupList(courseList)
            } else {
                // An empty load-more keeps the loaded rows and stops further paging, while an
                // empty refresh clears the list so the empty view can show.
                if (loading) {
                    loadMoreAdapter?.setNoMoreData()
                } else {
                    courseList.clear()
                    setupList(courseList)
                }
            }
        })
        bindCallback(presenter?.stringData, Callback<String> {
            // Stops whichever indicator is active, because an error does not say whether it came
            // from a refresh or a load-more.
            pr_layout.finishRefresh()
            loadMoreAdapter?.setLoadMoreFailed()
            ToastUtils.show(context, it)
        })
    }

    private fun refresh() {
        // For example, after pages 1 and 2 have loaded, page holds the value from the last result;
        // resetting it to 1 with loading false makes the answer replace the list.
        loading = false
        page = 1
        presenter?.loadCourseQuality(page)
    }

    override fun loadNextPage() {
        super.loadNextPage()
        loading = true
        Logger.d("正在加载第: ${page}页数据.........")
        presenter?.loadCourseQuality(page)
    }

    // 首次创建适配器并绑定列表，之后只刷新数据
    private fun setupList(list: ArrayList<CourseListEntity>) {
        if (null == courseAdapter) {
            courseAdapter = CourseGroupAdapter(context, list, R.layout.recycler_item_course_quality)
                    .apply {
                        setLinearLayoutManager(rv_course_quality, LinearLayout.VERTICAL)

                        // The course adapter is wrapped first in EmptyWrapper, which shows
                        // view_loading_data_empty with its title text when the list is empty, and
                        // then in the load-more wrapper that goes on the RecyclerView.
                        loadMoreAdapter = object : EmptyWrapper(this@CourseQualityFragment.context, this) {
                            override fun onBindEmptyView(emptyView: View) {
                                super.onBindEmptyView(emptyView)
                                emptyView.findViewById<TextView>(R.id.tv_empty_title).run {
                                    text = "暂无课程"
                                }
                            }
                        }.apply { setEmptyView(R.layout.view_loading_data_empty) }
                                .let {
                                    createLoadMoreWrapper(it, rv_course_quality)
                                }

                        rv_course_quality.adapter = loadMoreAdapter

                        setOnItemClickListener { _, position ->
                            val courseItem = courseAdapter?.getItem(position)
                            val bundle = Bundle().apply {
                                // If no item is found, 0 is sent as the id; quality_course tells
                                // the detail screen the course came from this list.
                                putInt("course_id", courseItem?.subjectId ?: 0)
                                putBoolean("quality_course", true)
                            }
                            start(CourseDetailFragment.newInstance(bundle))
                        }
                    }
        } else {
            // Later results reuse the existing chain and only refresh it from the outermost
            // wrapper.
            loadMoreAdapter?.notifyDataSetChanged()
        }
    }
}
