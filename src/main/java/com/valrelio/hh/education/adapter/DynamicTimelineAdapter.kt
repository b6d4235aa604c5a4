/*
 * Binds DynamicListEntity items as a timeline. Each row shows its day label only when its
 * formatted date differs from the previous item's, then the clock time, text, picture grid, nested
 * replies, and like and comment counts. The picture grid, preview and reply handling follow the
 * same steps as DynamicListAdapter. Row taps go to one TimelineActionListener set through
 * setListener. There is no avatar or delete button, and the shared replyArmed flag lets a user tap
 * inside a reply swallow the next reply-item click.
 */
package com.valrelio.hh.education.adapter

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.valrelio.hh.education.DateTimeUtil
import com.valrelio.hh.education.R
import com.valrelio.hh.education.model.DynamicListEntity
import com.valrelio.hh.education.model.DynamicReplyEntity
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.base.ViewHolder
import com.renvafen.images.preview.ImagePreviewBuilder
import com.renvafen.images.preview.impl.DefaultViewInfo
import com.renvafen.utils.DensityUtils
import com.renvafen.utils.StringUtils

class DynamicTimelineAdapter(
        context: Context, data: ArrayList<DynamicListEntity>, layoutId: Int)
    : CommonAdapter<DynamicListEntity>(context, data, layoutId) {

    /**
     * Null until setListener is called, so callbacks before then are dropped by the safe calls.
     */
    private var listener: TimelineActionListener? = null
    // 为 false 时忽略下一次回复条目点击
    private var replyArmed = true

    interface TimelineActionListener {
        fun onLikeClick(item: DynamicListEntity, position: Int)

        fun onCommentClick(view: View, item: DynamicListEntity)

        fun onReplyClick(view: View, item: DynamicListEntity, reply: DynamicReplyEntity)

        fun onUserClick(userId: String?, easeId: String?)
    }

    fun setListener(listener: TimelineActionListener) {
        this.listener = listener
    }

    /**
     * The day label depends on the previous item in the data list, so this assumes the list is
     * ordered by createTime.
     */
    override fun convert(viewHolder: ViewHolder, item: DynamicListEntity, i: Int) {
        val dateStr = DateTimeUtil.formatChineseDate(DateTimeUtil.parseDateTime(item.createTime))
        // The first row always shows its date. Later rows compare against getItem(i - 1), so of
        // two posts on the same day only the upper one shows the label.
        val dayLabel = if (i == 0) {
            dateStr
        } else {
            val prevItem = getItem(i - 1)
            // When the previous item is null, dateStr is compared with a fixed placeholder string
            // instead of a real date.
            val prevDateStr = if (prevItem == null) {
                "##"
            } else {
                DateTimeUtil.formatChineseDate(DateTimeUtil.parseDateTime(prevItem.createTime))
            }
            if (StringUtils.isSameText(dateStr, prevDateStr)) {
                null
            } else {
                dateStr
            }
        }
        val tvDay = viewHolder.getView(R.id.tv_publish_day) as TextView
        // INVISIBLE keeps the label's space, so rows stay aligned whether or not the day shows.
        // The text is set in both cases.
        tvDay.setVisibility(if (dayLabel != null) View.VISIBLE else View.INVISIBLE)
        tvDay.setText(dateStr)
        // The same createTime is parsed again and passed through formatTime for this field.
        viewHolder.setText(R.id.tv_publish_time, DateTimeUtil.formatTime(DateTimeUtil.parseDateTime(item.createTime)))
        // 设置动态消息内容
        viewHolder.setText(R.id.tv_dynamic_content, item.content)
        // 设置动态图片列表
        val images: String? = item.images
        // Null or empty images gives no grid, and otherwise each comma-separated piece is one
        // entry.
        val pictureList = if (images.isNullOrEmpty()) {
            null
        } else {
            images?.split(",")?.toMutableList()
        }
        val rvImages = viewHolder.getView(R.id.rv_dynamic_image) as RecyclerView
        if (pictureList != null && pictureList.isNotEmpty()) {
            rvImages.setVisibility(View.VISIBLE)
            // Nested scrolling is off so the grid does not take scroll gestures from the outer
            // timeline.
            rvImages.setNestedScrollingEnabled(false)
            val layoutId = if (pictureList.size == 1) {
                R.layout.recycler_item_dy_single_image
            } else {
                R.layout.recycler_item_dy_multi_image
            }
            val adapter = DynamicImageAdapter(mContext, pictureList, layoutId)
            val picSize = pictureList.size
            // The span count is picSize / 3 rounded up for several pictures, for example 5 gives
            // 2.
            val spanCount = when (picSize) {
                1 -> 1
                else -> {
                    if (picSize % 3 == 0) {
                        picSize / 3
                    } else {
                        picSize / 3 + 1
                    }
                }
            }
            val isSingle = picSize == 1
            // With more than one picture the grid is horizontal, so the spans are rows filled
            // column by column.
            val manager = GridLayoutManager(mContext, spanCount, if (isSingle) GridLayoutManager.VERTICAL else GridLayoutManager.HORIZONTAL, false)
            rvImages.layoutManager = manager
            // The tag keeps the decoration from being added again when this RecyclerView is
            // recycled.
            if (rvImages.getTag() == null) {
                val decoration = TimelineSpacingDecoration()
                rvImages.addItemDecoration(decoration)
                rvImages.setTag(decoration)
            }
            rvImages.setAdapter(adapter)
            adapter.setOnItemClickListener(object : CommonAdapter.OnItemClickListener {
                override fun onItemClick(v: View, position: Int) {
                    // Collects each picture's on-screen bounds, and off-screen ones keep an empty
                    // Rect.
                    val infos = ArrayList<DefaultViewInfo>()
                    for (i in 0 until pictureList.size) {
                        val rect = Rect()
                        val iv = manager.findViewByPosition(i)
                        iv?.getGlobalVisibleRect(rect)
                        val info = DefaultViewInfo(pictureList.get(i), rect)
                        infos.add(info)
                    }
                    // The context must be an Activity, and the preview opens on the clicked
                    // position.
                    ImagePreviewBuilder.from(mContext as Activity)
                            .setData(infos)
                            .setCurrentIndex(position)
                            .setPlaceholder(R.drawable.list_item_place_photo)
                            .start()
                }
            })
        } else {
            rvImages.setVisibility(View.GONE)
        }
        // 设置评论回复列表
        val replies = item.list
        val rvReply = viewHolder.getView(R.id.rv_dynamic_reply) as RecyclerView
        if (replies != null && replies.size > 0) {
            rvReply.setVisibility(View.VISIBLE)
            rvReply.setNestedScrollingEnabled(false)
            val adapter = DynamicReplyAdapter(mContext, replies, R.layout.recycler_item_dynamic_reply)
            rvReply.layoutManager = LinearLayoutManager(mContext)
            rvReply.adapter = adapter
            adapter.setOnItemClickListener(object : CommonAdapter.OnItemClickListener {
                override fun onItemClick(v: View, position: Int) {
                    // A click right after a reply's user tap only re-arms replyArmed.
                    if (replyArmed) {
                        val reply = adapter.getItem(position)
                        listener?.onReplyClick(v, item, reply)
                    } else {
                        replyArmed = true
                    }
                }
            })
            adapter.setListener(object : DynamicReplyAdapter.ReplyClickListener {
                override fun onUserClick(userId: String?, easeId: String?) {
                    // Disarming first makes the next reply-item click in any row be ignored once.
                    replyArmed = false
                    listener?.onUserClick(userId, easeId)
                }
            })
        } else {
            rvReply.setVisibility(View.GONE)
        }
        // 设置点赞状态
        viewHolder.setSelected(R.id.tv_like_count, item.like)
        // 设置点赞数量
        viewHolder.setText(R.id.tv_like_count, "" + item.likeCount)
        // 设置评论数量
        viewHolder.setText(R.id.tv_comment_count, "" + item.commentCount)
        // 设置点赞点击事件
        viewHolder.setOnClickListener(R.id.tv_like_count, object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Reports the position captured at bind time.
                listener?.onLikeClick(item, i)
            }
        })
        // 设置评论点击事件
        viewHolder.setOnClickListener(R.id.tv_comment_count, object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Passes the row's dl_comment view instead of the tapped view.
                listener?.onCommentClick(viewHolder.getView(R.id.dl_comment), item)
            }
        })
    }

    /**
     * Adds 6dp above every picture, and 6dp to the right only when the grid holds two or more
     * pictures.
     */
    class TimelineSpacingDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State?) {
            val spaceSize = DensityUtils.dp2px(6)
            val adapter = parent.adapter
            when (adapter.getItemCount()) {
                1 ->
                    outRect.top = spaceSize
                else -> {
                    outRect.top = spaceSize
                    outRect.right = spaceSize
                }
            }
        }
    }
}
