/*
 * Shows one course video in the player and a two-column grid of recommended videos from the same
 * course that loads more pages as the user scrolls. The view model's callbacks fill the player and
 * the list, and they share the page, loadingMore and videos state with loadNextPage. initView must
 * read the course and video ids from the arguments before onEnterAnimationEnd starts the first
 * requests. Tapping a grid item opens a new instance of this fragment on top. The shared player is
 * paused and resumed with visibility and released when leaving the last play page.
 */
package com.valrelio.hh.education.ui.institute

import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.valrelio.hh.education.R
import com.valrelio.hh.education.adapter.CourseVideoAdapter
import com.valrelio.hh.education.base.BasePresenter
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.model.CourseVideoEntity
import com.valrelio.hh.education.model.MultiPageEntity
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.wrapper.EmptyWrapper
import com.renvafen.adapter.recyclerview.wrapper.LoadMoreWrapper
import com.renvafen.utils.ImageLoader
import com.renvafen.utils.Logger
import com.renvafen.utils.ScreenUtil
import com.renvafen.utils.SizeUtils
import com.renvafen.utils.StatusBarUtil
import com.renvafen.utils.ToastUtils
import com.renvafen.videoplayer.JCVideoPlayer
import kotlinx.android.synthetic.main.fragment_course_play.*
import java.text.DecimalFormat

class CoursePlayFragment : MVVMFragment<InstituteViewModel>() {

    override fun createPresenter(): InstituteViewModel {
        return InstituteViewModel(context)
    }

    /**
     * Both ids come from the arguments in initView and are 0 if a key is missing.
     */
    private var courseId: Int = 0
    private var videoId: Int = 0

    private var adapter: CourseVideoAdapter? = null
    private var loadMoreAdapter: LoadMoreWrapper? = null
    private var loadingMore: Boolean = false
    /**
     * Backs the grid; later pages are added to it and a first page or empty result replaces it.
     */
    private val videos = ArrayList<CourseVideoEntity>()
    /**
     * Next page to request: 1 at first, then the loadMorePage value of each non-empty response.
     */
    private var page = 1

    /**
     * Spaces the two grid columns by giving each item a left offset and a fixed bottom gap.
     */
    class GridSpacingDecoration(private val totalWidth: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State?) {
            val params = view.layoutParams
            val realWidth = params.width
            // Items whose layout width is not a positive pixel size, such as match_parent or
            // wrap_content, get no offsets.
            if (realWidth <= 0) {
                return
            }
            val itemPosition = parent.getChildLayoutPosition(view)
            val itemOffset = SizeUtils.scaleWidth(20)
            // Even positions are in the left column. An odd item's left offset splits the width
            // left over. For example, totalWidth 1080, offset 20 and width 500 give (1080 - 1040)
            // / 2 = 20.
            if (itemPosition % 2 == 0) {
                outRect.left = itemOffset
            } else {
                outRect.left = (totalWidth - (itemOffset + realWidth) * 2) / 2
            }
            outRect.bottom = SizeUtils.scaleHeight(10)
        }
    }

    private fun initVideoList(list: ArrayList<CourseVideoEntity>) {
        // The first call builds the chain of video adapter, empty wrapper and load-more wrapper.
        // Later calls ignore their argument and only notify the outer wrapper.
        if (adapter == null) {
            adapter = CourseVideoAdapter(context, list, R.layout.recycler_item_course_video)
            val layoutManager = GridLayoutManager(context, 2)
            rv_course_video.layoutManager = layoutManager
            rv_course_video.addItemDecoration(GridSpacingDecoration(ScreenUtil.getScreenWidth(context)))
            val emptyAdapter = object : EmptyWrapper(context, adapter) {
                override fun onBindEmptyView(emptyView: View) {
                    super.onBindEmptyView(emptyView)
                    val emptyTitle = emptyView.findViewById<TextView>(R.id.tv_empty_title)
                    emptyTitle.text = "暂无视频"
                }
            }
            emptyAdapter.setEmptyView(R.layout.view_loading_data_empty)
            loadMoreAdapter = createLoadMoreWrapper(emptyAdapter, rv_course_video)
            rv_course_video.adapter = loadMoreAdapter
            adapter?.setOnItemClickListener(object : CommonAdapter.OnItemClickListener {
                override fun onItemClick(view: View?, position: Int) {
                    val entity = adapter?.getItem(position)
                    val args = Bundle()
                    args.putInt(PARAM_COURSE_ID, courseId)
                    // Opens another play page for the same course with the tapped video, using 0
                    // if the item is missing.
                    args.putInt(PARAM_VIDEO_ID, entity?.videoId ?: 0)
                    start(newInstance(args))
                }
            })
        } else {
            loadMoreAdapter?.notifyDataSetChanged()
        }
    }

    override fun onBackPressedSupport(): Boolean {
        // Let the current video player consume the back press first
        val currentPlayer = JCVideoPlayer.getCurrentPlayer()
        if (currentPlayer is JCVideoPlayer && currentPlayer.backPress()) {
            return true
        } else {
            return super.onBackPressedSupport()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Players are kept when the page below is another play page, so going back there keeps its
        // video. Otherwise all of them are released.
        if (getPreFragment() !is CoursePlayFragment) {
            JCVideoPlayer.releaseAllVideos()
        }
    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        // Detail and the first recommended page are requested only after the enter animation ends.
        presenter?.loadCourseVideoDetail(videoId)
        presenter?.loadRecommendVideos(courseId, page)
    }

    override fun onSupportInvisible() {
        super.onSupportInvisible()
        JCVideoPlayer.goOnPlayOnPause()
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        JCVideoPlayer.goOnPlayOnResume()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_course_play
    }

    override fun observeData() {
        super.observeData()

        bindCallback(presenter?.courseVideoHolder, object : Callback<CourseVideoEntity> {
            override fun accept(entity: CourseVideoEntity) {
                mVideoPlayer.setUp(entity.videoHref, 1, entity.videoName)
                ImageLoader.loadImage(context, mVideoPlayer.thumbImageView, entity.videoImg, R.drawable.list_item_place_photo)
                tv_course_name.text = entity.videoName
                val videoHeat = entity.videoHeat
                // A heat under 10000 is shown as it is. A larger one is shown in units of 10000
                // with two decimals, so 12345 becomes 1.23.
                val format = DecimalFormat(".00")
                tv_play_count.text = if (videoHeat < 10000) String.format("%1\$s次播放", videoHeat) else String.format("%1\$s万次播放", format.format((videoHeat / 10000.0)))
            }
        })

        bindCallback(presenter?.courseVideoListHolder, object : Callback<MultiPageEntity<CourseVideoEntity>> {
            override fun accept(entity: MultiPageEntity<CourseVideoEntity>) {
                val items = entity.list
                // An empty result while loading more ends paging. On a first load, it clears the
                // list so the empty view shows.
                if (items == null || items.isEmpty()) {
                    if (loadingMore) {
                        loadMoreAdapter?.setNoMoreData()
                    } else {
                        videos.clear()
                        initVideoList(videos)
                    }
                } else {
                    // A non-empty result appends its items when loading more. Otherwise it
                    // replaces the list and re-enables load-more.
                    page = entity.loadMorePage
                    if (loadingMore) {
                        videos.addAll(items)
                    } else {
                        videos.clear()
                        videos.addAll(items)
                        loadMoreAdapter?.setHasMoreData()
                    }
                    initVideoList(videos)
                }
            }

        })

        bindCallback(presenter?.stringData, object : Callback<String> {
            override fun accept(msg: String) {
                // A message from the view model marks the pending load-more as failed and shows
                // the text as a toast.
                loadMoreAdapter?.setLoadMoreFailed()
                ToastUtils.show(context, msg)
            }
        })

    }

    override fun initView(savedInstanceState: Bundle?) {
        val headerHeight = StatusBarUtil.getStatusBarHeight(context)
        // On API 19 and up, the top spacer takes the status bar height and the player grows by the
        // same amount. A 600 px player with a 72 px status bar becomes 672 px.
        if (Build.VERSION.SDK_INT >= 19) {
            val layoutParams = mVideoPlayer.topSpacer.getLayoutParams() as LinearLayout.LayoutParams
            layoutParams.height = headerHeight
        }
        if (Build.VERSION.SDK_INT >= 19) {
            val playerParams = mVideoPlayer.getLayoutParams() as LinearLayout.LayoutParams
            playerParams.height = playerParams.height + headerHeight
        }
        mVideoPlayer.backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@CoursePlayFragment.pop()
            }
        })

        courseId = arguments.getInt(PARAM_COURSE_ID)
        videoId = arguments.getInt(PARAM_VIDEO_ID)
    }

    override fun loadNextPage() {
        super.loadNextPage()
        // Sets the flag so the next list result is appended rather than replacing the list.
        loadingMore = true
        Logger.d("正在加载第: ${page}页数据.........")
        presenter?.loadRecommendVideos(courseId, page)
    }

    companion object {
        private val PARAM_COURSE_ID = "course_id"
        private val PARAM_VIDEO_ID = "video_id"

        /**
         * Only attaches the bundle; initView reads both ids from it.
         */
        fun newInstance(args: Bundle): CoursePlayFragment {
            val fragment = CoursePlayFragment()
            fragment.arguments = args
            return fragment
        }
    }

}
