/*
 * Shows a two-column grid of one course's videos, fetched page by page through the view model's
 * loadCourseVideoList. The course id is read from the arguments in initView and the first page is
 * requested in onLazyInitView, so initView has to run first. Each courseVideoListHolder response
 * either replaces videoList or, once loadNextPage has set isLoading, appends to it. setupRecycler
 * builds the adapter chain on the first response and afterwards only refreshes it. Tapping a video
 * opens a play screen with the course and video ids.
 */
package com.valrelio.hh.education.ui.institute

import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.valrelio.hh.education.R
import com.valrelio.hh.education.adapter.CourseVideoAdapter
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.model.CourseVideoEntity
import com.valrelio.hh.education.model.MultiPageEntity
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.utils.ScreenUtil
import com.renvafen.adapter.recyclerview.wrapper.EmptyWrapper
import com.renvafen.adapter.recyclerview.wrapper.LoadMoreWrapper
import com.renvafen.utils.Logger
import com.renvafen.utils.SizeUtils
import com.renvafen.utils.ToastUtils
import com.renvafen.fragmentation.BaseFragment
import com.renvafen.fragmentation.anim.DefaultNoAnimator
import com.renvafen.fragmentation.anim.FragmentAnimator

/**
 * 课程视频
 */
class CourseVideoFragment : MVVMFragment<InstituteViewModel>() {

    companion object Factory {
        /**
         * The bundle is expected to carry an Int under "course_id"; Bundle.getInt yields 0 when it
         * is absent.
         */
        fun newInstance(args: Bundle): CourseVideoFragment {
            val fragment = CourseVideoFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private var courseId = 0

    private var courseAdapter: CourseVideoAdapter? = null
    private var wrapperAdapter: LoadMoreWrapper? = null

    /**
     * False for the first load, which replaces videoList; true after loadNextPage, which makes
     * responses append.
     */
    private var isLoading = false
    /**
     * The same list instance is handed to CourseVideoAdapter, so the grid updates by changing this
     * list in place and notifying the wrapper.
     */
    private val videoList: ArrayList<CourseVideoEntity> = ArrayList()
    /**
     * Page to request next; starts at 1 and afterwards takes the loadMorePage of the last
     * non-empty response.
     */
    private var page = 1

    override fun getLayoutId(): Int {
        return R.layout.fragment_course_video
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateFragmentAnimator(): FragmentAnimator {
        return DefaultNoAnimator()
    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        presenter?.loadCourseVideoList(courseId, page)
    }

    override fun initView(savedInstanceState: Bundle?) {
        // Throws if the fragment was created without arguments; newInstance is the way to supply
        // them.
        courseId = arguments!!.getInt("course_id")
    }

    override fun createPresenter(): InstituteViewModel {
        return newPresenter()
    }

    protected fun newPresenter(): InstituteViewModel {
        return InstituteViewModel(context)
    }

    override fun observeData() {
        super.observeData()

        // 课程视频列表
        bindCallback(presenter?.courseVideoListHolder, Callback<MultiPageEntity<CourseVideoEntity>> {

            val list = it.list
            // For a non-null, non-empty page, e.g. loadMorePage 3 with isLoading true, the items
            // are appended and the next loadNextPage asks for page 3.
            if (list != null && !list.isEmpty()) {
                // 设置分页页码
                page = it.loadMorePage

                if (isLoading) {
                    videoList.addAll(list)
                } else {
                    videoList.clear()
                    videoList.addAll(list)

                    // 显示正在加载更多
                    wrapperAdapter?.setHasMoreData()
                }
                setupRecycler(videoList)
            } else {
                // An empty or null page while loading more ends paging; on the first load it
                // clears the list so the empty view is shown.
                if (isLoading) {
                    wrapperAdapter?.setNoMoreData()
                } else {
                    videoList.clear()
                    setupRecycler(videoList)
                }
            }

        })
        // 告诉异常
        bindCallback(presenter?.stringData, Callback<String> {

            // Any error string marks the load-more footer as failed, whether or not a load more
            // was in progress.
            wrapperAdapter?.setLoadMoreFailed()

            ToastUtils.show(context, it)
        })
    }

    override fun loadNextPage() {
        super.loadNextPage()
        isLoading = true
        Logger.d("正在加载第: ${page}页数据.........")
        presenter?.loadCourseVideoList(courseId, page)
    }

    /**
     * 设置列表
     */
    private fun setupRecycler(videoList: ArrayList<CourseVideoEntity>) {
        // Only the first call builds CourseVideoAdapter wrapped in EmptyWrapper and then the
        // load-more wrapper; later calls only notify the outer wrapper.
        if (courseAdapter == null) {
            courseAdapter = CourseVideoAdapter(context, videoList, R.layout.recycler_item_course_video)
            val manager = GridLayoutManager(context, 2)
            requireView().findViewById<RecyclerView>(R.id.rv_course_video).layoutManager = manager

            // 设置间隔
            val containerWidth = ScreenUtil.getScreenWidth(context)
            requireView().findViewById<RecyclerView>(R.id.rv_course_video)
                    .addItemDecoration(SpacingDecoration(containerWidth))

            // 设置空数据视图与加载更多
            val emptyWrapper = object : EmptyWrapper(context, courseAdapter) {
                override fun onBindEmptyView(emptyView: View) {
                    super.onBindEmptyView(emptyView)
                    emptyView.findViewById<TextView>(R.id.tv_empty_title).text = "暂无视频"
                }
            }.apply { setEmptyView(R.layout.view_loading_data_empty) }
            wrapperAdapter = createLoadMoreWrapper(emptyWrapper,
                    requireView().findViewById<RecyclerView>(R.id.rv_course_video))

            requireView().findViewById<RecyclerView>(R.id.rv_course_video).adapter = wrapperAdapter
            courseAdapter?.setOnItemClickListener(object : CommonAdapter.OnItemClickListener {
                override fun onItemClick(itemView: View?, position: Int) {
                    // position indexes courseAdapter's items, and a missing item sends video_id 0;
                    // the play screen is started through the parent fragment, which must be a
                    // BaseFragment.
                    val item = courseAdapter?.getItem(position)

                    val args = Bundle()
                    args.putInt("course_id", courseId)
                    args.putInt("video_id", item?.videoId ?: 0)
                    (parentFragment as BaseFragment).start(CoursePlayFragment.newInstance(args))
                }
            })

        } else {
            wrapperAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Items whose layout width is MATCH_PARENT or WRAP_CONTENT (negative values) get no offsets.
     */
    internal class SpacingDecoration(private val containerWidth: Int) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State?) {

            val itemWidth = view.layoutParams.width
            if (itemWidth > 0) {

                // Even layout positions form the left column and odd ones the right, matching the
                // span count of 2.
                val itemPosition = parent.getChildLayoutPosition(view)
                val horizontalSpace = SizeUtils.scaleWidth(20)

                // 第一列
                if (itemPosition % 2 == 0) {
                    outRect.left = horizontalSpace

                } else {// 第二列
                    // Splits the leftover width: e.g. containerWidth 1080, itemWidth 500 and
                    // horizontalSpace 20 give (1080 - 520 * 2) / 2 = 20, the same as the left
                    // column's margin.
                    outRect.left = (containerWidth - (itemWidth + horizontalSpace) * 2) / 2
                }

                outRect.bottom = SizeUtils.scaleHeight(10)
            }
        }
    }

}
