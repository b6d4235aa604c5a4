/*
 * Lists the courses of one classify and small-classify pair, one page at a time. The first page is
 * requested in onLazyInitView and later pages in loadNextPage, both via loadCourseList with
 * loadPage. Replies arrive on courseListHolder, where isLoadingMore decides whether a page is
 * appended or replaces courseList and how the load-more footer state changes. The adapter chain is
 * built once per view and refreshed afterwards, and a row click opens the course detail from the
 * parent fragment.
 */
package com.valrelio.hh.education.ui.institute

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.valrelio.hh.education.R
import com.valrelio.hh.education.adapter.ClassifyCourseListAdapter
import com.valrelio.hh.education.base.BasePresenter
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.model.CourseListEntity
import com.valrelio.hh.education.model.MultiPageEntity
import com.valrelio.hh.education.widget.DividerItemDecoration
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.wrapper.EmptyWrapper
import com.renvafen.adapter.recyclerview.wrapper.LoadMoreWrapper
import com.renvafen.fragmentation.BaseFragment
import com.renvafen.fragmentation.anim.DefaultNoAnimator
import com.renvafen.fragmentation.anim.FragmentAnimator
import com.renvafen.utils.Logger
import com.renvafen.utils.ToastUtils
import kotlinx.android.synthetic.main.fragment_course_list.*

class CourseListFragment : MVVMFragment<InstituteViewModel>() {

    // From the "classify_id" argument (0 if absent); sent unchanged with every page request.
    private var classifyId: Int = 0
    // From the "small_classify_id" argument (0 if absent); sent with every page request.
    private var smallClassifyId: Int = 0
    private var courseAdapter: ClassifyCourseListAdapter? = null
    private var loadMoreAdapter: LoadMoreWrapper? = null
    // Set in loadNextPage and cleared only in onLazyInitView; the courseListHolder callback reads
    // it to choose between appending and replacing.
    private var isLoadingMore = false
    private val courseList = ArrayList<CourseListEntity>()
    // Next page to request: starts at 1 and takes the server's loadMorePage after each non-empty
    // page, e.g. page 1 returning loadMorePage 2 makes the next request ask for 2.
    private var loadPage = 1

    override fun initView(savedInstanceState: Bundle?) {
        classifyId = arguments.getInt("classify_id")
        smallClassifyId = arguments.getInt("small_classify_id")
    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        // A fresh load starts again at page 1 and replaces the list.
        isLoadingMore = false
        loadPage = 1
        presenter?.loadCourseList(classifyId, smallClassifyId, loadPage)
    }

    override fun observeData() {
        super.observeData()

        bindCallback(presenter?.courseListHolder, object : Callback<MultiPageEntity<CourseListEntity>> {
            override fun accept(values: MultiPageEntity<CourseListEntity>) {
                val courses = values.list
                if (courses != null && courses.isNotEmpty()) {
                    // Only advances on non-empty pages, so an empty reply leaves the page number
                    // unchanged.
                    loadPage = values.loadMorePage

                    if (isLoadingMore) {
                        courseList.addAll(courses)
                    } else {
                        courseList.clear()
                        courseList.addAll(courses)
                        // A replacing load turns load-more back on, undoing any earlier
                        // setNoMoreData.
                        loadMoreAdapter?.setHasMoreData()
                    }

                    setupCourseList(courseList)
                } else {
                    if (isLoadingMore) {
                        // An empty next page marks the end and leaves the list unchanged.
                        loadMoreAdapter?.setNoMoreData()
                    } else {
                        // An empty first load clears the list, so EmptyWrapper shows its
                        // "暂无课程" view.
                        courseList.clear()
                        setupCourseList(courseList)
                    }
                }
            }
        })
        bindCallback(presenter?.stringData, object : Callback<String> {
            override fun accept(value: String) {

                // Every presenter string marks load-more as failed, whichever request produced it,
                // and is then shown as a toast.
                loadMoreAdapter?.setLoadMoreFailed()

                ToastUtils.show(context, value)
            }
        })
    }

    // courseAdapter is wrapped by EmptyWrapper, which is wrapped by LoadMoreWrapper. Only the
    // outermost adapter is set on the RecyclerView, so later refreshes notify loadMoreAdapter.
    private fun setupCourseList(courses: ArrayList<CourseListEntity>) {
        if (courseAdapter == null) {
            courseAdapter = ClassifyCourseListAdapter(context, courses, R.layout.recycler_item_course)

            setLinearLayoutManager(rv_course_list, 1)

            // Adds a divider between rows in the line_color colour.
            rv_course_list.addItemDecoration(DividerItemDecoration(mActivity, 0, 1, mActivity.resources.getColor(R.color.line_color)))

            val emptyAdapter = object : EmptyWrapper(context, courseAdapter) {
                override fun onBindEmptyView(emptyView: View) {
                    super.onBindEmptyView(emptyView)

                    val tvEmptyTitle = emptyView.findViewById<TextView>(R.id.tv_empty_title)
                    // Changes only the title text of the shared empty-data layout for this list.
                    tvEmptyTitle.text = "暂无课程"
                }
            }
            emptyAdapter.setEmptyView(R.layout.view_loading_data_empty)
            // Kept in a field so the data callbacks can switch its has-more, no-more and failed
            // states.
            loadMoreAdapter = createLoadMoreWrapper(emptyAdapter, rv_course_list)
            rv_course_list.adapter = loadMoreAdapter

            courseAdapter?.setOnItemClickListener(object : CommonAdapter.OnItemClickListener {
                override fun onItemClick(itemView: View, position: Int) {

                    val course = courseAdapter?.getItem(position)
                    val args = Bundle()
                    // Opens detail for the course's subjectId, or 0 when the row has no item; the
                    // parent fragment must be a BaseFragment, since it starts the detail screen.
                    args.putInt("course_id", if (course != null) course.subjectId else 0)
                    (this@CourseListFragment.parentFragment as BaseFragment).start(CourseDetailFragment.newInstance(args))
                }
            })
        } else {
            loadMoreAdapter?.notifyDataSetChanged()
        }
    }

    override fun loadNextPage() {
        super.loadNextPage()

        // Set before the request so the reply is appended instead of replacing the list.
        isLoadingMore = true
        Logger.d("正在加载第: $loadPage" + "页数据.........")

        presenter?.loadCourseList(classifyId, smallClassifyId, loadPage)
    }

    override fun onCreateFragmentAnimator(): FragmentAnimator {
        // This list uses no enter or exit animation.
        return DefaultNoAnimator()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_course_list
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A recreated view gets a new RecyclerView, so the adapters are built again for it.
        courseAdapter = null
    }

    override fun createPresenter(): InstituteViewModel {
        return InstituteViewModel(context)
    }

    companion object {

        /**
         * Callers put "classify_id" and "small_classify_id" in args to choose which courses are
         * listed.
         */
        fun newInstance(args: Bundle): CourseListFragment {

            val fragment = CourseListFragment()
            fragment.arguments = args
            return fragment
        }
    }

}
