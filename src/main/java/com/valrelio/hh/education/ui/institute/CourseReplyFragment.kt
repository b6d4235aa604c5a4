/*
 * Shows the paged replies for one course, whose id comes from the course_id argument set through
 * newInstance. There is no pull-to-refresh: onLazyInitView sends the first request, and later
 * pages come from loadNextPage. Results arrive through courseReplyListHolder, which replaces or
 * extends replyList depending on the loading flag before calling setupList. setupList builds the
 * adapter chain and item spacing once and only notifies it afterwards. Errors arrive through
 * stringData, which marks load-more as failed and shows a toast.
 */
package com.valrelio.hh.education.ui.institute

import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.valrelio.hh.education.R
import com.valrelio.hh.education.adapter.ReplyAdapter
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.model.CourseReplyEntity
import com.valrelio.hh.education.model.MultiPageEntity
import com.renvafen.adapter.recyclerview.wrapper.EmptyWrapper
import com.renvafen.adapter.recyclerview.wrapper.LoadMoreWrapper
import com.renvafen.fragmentation.anim.DefaultNoAnimator
import com.renvafen.fragmentation.anim.FragmentAnimator
import com.renvafen.utils.DensityUtils
import com.renvafen.utils.Logger
import com.renvafen.utils.ToastUtils
import kotlinx.android.synthetic.main.fragment_course_reply.*

class CourseReplyFragment : MVVMFragment<InstituteViewModel>() {
    // Read from arguments in initView, and 0 when the key is absent.
    private var courseId: Int = 0
    private var replyAdapter: ReplyAdapter? = null
    private var loadMoreAdapter: LoadMoreWrapper? = null
    private var loading = false
    private val replyList = ArrayList<CourseReplyEntity>()
    private var page = 1

    override fun getLayoutId(): Int {
        return R.layout.fragment_course_reply
    }

    override fun onCreateFragmentAnimator(): FragmentAnimator {
        // Switches off fragment transition animations for this screen.
        return DefaultNoAnimator()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        // This fragment has no pull-to-refresh. This first request goes out with page 1 and
        // loading false, so its result replaces the list. Later pages come only from loadNextPage.
        presenter?.loadCourseReplies(courseId, page)
    }

    override fun initView(savedInstanceState: Bundle?) {
        // Requires arguments to be set, as newInstance does, before the view is initialised.
        courseId = arguments.getInt("course_id")
    }

    override fun createPresenter(): InstituteViewModel {
        return InstituteViewModel(context)
    }

    override fun observeData() {
        super.observeData()
        // Unlike a refreshable list, this handler does not check isCache because there is no
        // refresh indicator to stop.
        bindCallback(presenter?.courseReplyListHolder, Callback<MultiPageEntity<CourseReplyEntity>> {
            val list = it.list
            if (list != null && list.isNotEmpty()) {
                // As elsewhere, page only advances on a non-empty result, so an empty or failed
                // load-more asks for the same page again.
                page = it.loadMorePage
                if (loading) {
                    replyList.addAll(list)
                } else {
                    replyList.clear()
                    replyList.addAll(list)
                    loadMoreAdapter?.setHasMoreData()
                }
                setupList(replyList)
            } else {
                // An empty load-more stops paging, while an empty first result builds the list so
                // the empty view shows.
                if (loading) {
                    loadMoreAdapter?.setNoMoreData()
                } else {
                    replyList.clear()
                    setupList(replyList)
                }
            }
        })
        bindCallback(presenter?.stringData, Callback<String> {
            // If the first request fails, setupList has not run yet, so loadMoreAdapter is null
            // and only the toast appears.
            loadMoreAdapter?.setLoadMoreFailed()
            ToastUtils.show(context, it)
        })
    }

    override fun loadNextPage() {
        super.loadNextPage()
        // Nothing in this class sets loading back to false, so from the first load-more onward
        // every non-empty result is appended.
        loading = true
        Logger.d("正在加载第: ${page}页数据.........")
        presenter?.loadCourseReplies(courseId, page)
    }

    // 首次创建适配器并绑定列表，之后只刷新数据
    private fun setupList(list: ArrayList<CourseReplyEntity>) {
        if (null == replyAdapter) {
            replyAdapter = ReplyAdapter(context, list, R.layout.recycler_item_course_reply)
                    .apply {
                        setLinearLayoutManager(rv_course_reply, LinearLayout.VERTICAL)

                        // 除最后一项外，每项底部留出间距
                        rv_course_reply.addItemDecoration(object : RecyclerView.ItemDecoration() {
                            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State?) {
                                val position = parent.getChildLayoutPosition(view)
                                val padding: Int = DensityUtils.dp2px(10)
                                // The count comes from the inner replyAdapter, not the wrappers.
                                // With 5 replies, positions 0 to 3 get 10 dp of bottom space and
                                // position 4 gets none, while a footer row at position 5 would get
                                // space again.
                                if (position != (replyAdapter?.itemCount ?: 0) - 1) {
                                    outRect.bottom = padding
                                }
                            }
                        })

                        // The reply adapter is wrapped in EmptyWrapper, which shows
                        // view_loading_data_empty with its title text, and then in the load-more
                        // wrapper that the RecyclerView uses.
                        loadMoreAdapter = object : EmptyWrapper(this@CourseReplyFragment.context, this) {
                            override fun onBindEmptyView(emptyView: View) {
                                super.onBindEmptyView(emptyView)
                                emptyView.findViewById<TextView>(R.id.tv_empty_title).run {
                                    text = "暂无评价"
                                }
                            }
                        }.apply { setEmptyView(R.layout.view_loading_data_empty) }
                                .let {
                                    createLoadMoreWrapper(it, rv_course_reply)
                                }

                        rv_course_reply.adapter = loadMoreAdapter

                    }
        } else {
            // Later results only notify the existing chain, and the item decoration added above
            // stays in place.
            loadMoreAdapter?.notifyDataSetChanged()
        }
    }

    companion object {
        /**
         * The given bundle should carry course_id, which initView reads.
         */
        fun newInstance(args: Bundle): CourseReplyFragment {
            val fragment = CourseReplyFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
