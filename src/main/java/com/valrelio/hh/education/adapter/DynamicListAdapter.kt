/*
 * Binds each DynamicListEntity to a feed row with the author's avatar and name, relative publish
 * time, text, a picture grid, a nested reply list, and like and comment counts. A delete button
 * appears only on the current user's own posts. Row taps go to one DynamicActionListener set
 * through setListener. Picture taps skip the listener and open a full-screen preview directly.
 * Each bind builds fresh nested adapters for the picture and reply lists. The replyArmed flag is
 * shared by all rows and lets a user tap inside a reply suppress the following reply-item click.
 */
package com.valrelio.hh.education.adapter

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.valrelio.hh.education.DateTimeUtil
import com.valrelio.hh.education.R
import com.valrelio.hh.education.model.DynamicListEntity
import com.valrelio.hh.education.model.DynamicReplyEntity
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.base.ViewHolder
import com.renvafen.images.preview.ImagePreviewBuilder
import com.renvafen.images.preview.impl.DefaultViewInfo
import com.renvafen.utils.DensityUtils
import com.renvafen.widget.MessageDialog
import com.valrelio.hh.education.UserDataManager

class DynamicListAdapter(
        context: Context, data: ArrayList<DynamicListEntity>, layoutId: Int)
    : CommonAdapter<DynamicListEntity>(context, data, layoutId) {

    /**
     * Null until setListener is called, and every callback goes through a safe call, so taps
     * before then are dropped.
     */
    private var listener: DynamicActionListener? = null
    // 为 false 时忽略下一次回复条目点击
    private var replyArmed = true

    /**
     * Every callback receives the bound entity itself, and onLikeClick also gets the position the
     * row had when it was bound.
     */
    interface DynamicActionListener {
        fun onDeleteClick(item: DynamicListEntity)

        fun onLikeClick(item: DynamicListEntity, position: Int)

        fun onCommentClick(view: View, item: DynamicListEntity)

        fun onReplyClick(view: View, item: DynamicListEntity, reply: DynamicReplyEntity)

        fun onUserClick(userId: String?, easeId: String?)
    }

    fun setListener(listener: DynamicActionListener) {
        this.listener = listener
    }

    /**
     * Runs on every bind with i as the row position. Recycled holders keep views from their
     * previous item, so each section below sets visibility in both branches.
     */
    override fun convert(viewHolder: ViewHolder, item: DynamicListEntity, i: Int) {
        // 设置头像和昵称
        viewHolder.setImageUrl(R.id.iv_user_avatar, item.headImage, R.drawable.ic_user_avatar_default)
        viewHolder.setText(R.id.tv_user_name, item.username)
        // 设置日期时间
        val dateStr = DateTimeUtil.formatRelativeTime(DateTimeUtil.parseDateTime(item.createTime))
        viewHolder.setText(R.id.tv_publish_time, dateStr)
        // 设置动态消息内容
        viewHolder.setText(R.id.tv_dynamic_content, item.content)
        // 设置动态图片列表
        val images: String? = item.images
        // A null or empty string gives no list. Otherwise each comma-separated piece becomes one
        // entry, so "a,b" gives two, and a trailing comma leaves an empty last entry.
        val pictureList = if (images.isNullOrEmpty()) {
            null
        } else {
            images?.split(",")?.toMutableList()
        }
        val rvImages = viewHolder.getView(R.id.rv_dynamic_image) as RecyclerView
        if (pictureList != null && pictureList.isNotEmpty()) {
            rvImages.setVisibility(View.VISIBLE)
            // Nested scrolling is turned off so the inner grid does not take scroll gestures from
            // the outer feed.
            rvImages.setNestedScrollingEnabled(false)
            // A single picture uses its own item layout, and two or more share the multi-image
            // layout.
            val layoutId = if (pictureList.size == 1) {
                R.layout.recycler_item_dy_single_image
            } else {
                R.layout.recycler_item_dy_multi_image
            }
            val adapter = DynamicImageAdapter(mContext, pictureList, layoutId)
            val picSize = pictureList.size
            // For more than one picture the span count is picSize / 3 rounded up: 2 gives 1, 4
            // gives 2 and 9 gives 3.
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
            // One picture uses a one-span vertical grid. More pictures use a horizontal grid whose
            // spans are rows, filled column by column: with 4 pictures in 2 rows, the first column
            // holds 0 and 1 and the second holds 2 and 3.
            val manager = GridLayoutManager(mContext, spanCount, if(isSingle) GridLayoutManager.VERTICAL else GridLayoutManager.HORIZONTAL, false)
            rvImages.layoutManager = manager
            // The tag shows that this recycled RecyclerView already has the spacing decoration.
            // Adding it again on each bind would stack the offsets.
            if (rvImages.getTag() == null) {
                val decoration = DynamicSpacingDecoration()
                rvImages.addItemDecoration(decoration)
                rvImages.setTag(decoration)
            }
            rvImages.setAdapter(adapter)
            adapter.setOnItemClickListener(object : CommonAdapter.OnItemClickListener {
                override fun onItemClick(v: View, position: Int) {
                    // Pairs every picture entry with its thumbnail's global visible bounds. A
                    // picture whose view is not laid out keeps an empty Rect.
                    val infos = ArrayList<DefaultViewInfo>()
                    for (i in 0 until pictureList.size) {
                        val rect = Rect()
                        val iv = manager.findViewByPosition(i)
                        iv?.getGlobalVisibleRect(rect)
                        val info = DefaultViewInfo(pictureList.get(i), rect)
                        infos.add(info)
                    }
                    // The cast requires the adapter's context to be an Activity. The clicked
                    // position picks the picture the preview opens on.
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
        // A null or empty reply list hides the whole reply section.
        if (replies != null && replies.size > 0) {
            rvReply.setVisibility(View.VISIBLE)
            rvReply.setNestedScrollingEnabled(false)
            val adapter = DynamicReplyAdapter(mContext, replies, R.layout.recycler_item_dynamic_reply)
            rvReply.layoutManager = LinearLayoutManager(mContext)
            rvReply.adapter = adapter
            // If a user tap inside a reply has just cleared replyArmed, this click only re-arms
            // the flag and reports no reply.
            adapter.setOnItemClickListener(object : CommonAdapter.OnItemClickListener {
                override fun onItemClick(v: View, position: Int) {
                    if (replyArmed) {
                        val reply = adapter.getItem(position)
                        listener?.onReplyClick(v, item, reply)
                    } else {
                        replyArmed = true
                    }
                }
            })
            // Clears replyArmed before forwarding the ids, so the next reply-item click is ignored
            // exactly once.
            adapter.setListener(object : DynamicReplyAdapter.ReplyClickListener {
                override fun onUserClick(userId: String?, easeId: String?) {
                    replyArmed = false
                    listener?.onUserClick(userId, easeId)
                }
            })
        } else {
            rvReply.setVisibility(View.GONE)
        }
        // 设置删除按钮
        viewHolder.setVisible(R.id.tv_dynamic_delete, item.userId == UserDataManager.getUserId())
        // 设置点赞状态
        viewHolder.setSelected(R.id.tv_like_count, item.like)
        // 设置点赞数量
        viewHolder.setText(R.id.tv_like_count, "" + item.likeCount)
        // 设置评论数量
        viewHolder.setText(R.id.tv_comment_count, "" + item.commentCount)
        // 设置用户头像点击事件
        viewHolder.setOnClickListener(R.id.iv_user_avatar, object : View.OnClickListener {
            override fun onClick(v: View?) {
                // An avatar tap reuses onUserClick with the post author's ids, the same callback
                // a reply's user tap uses.
                listener?.onUserClick(item.userId, item.easeId)
            }
        })
        // 设置删除点击事件
        viewHolder.setOnClickListener(R.id.tv_dynamic_delete, object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Deletion needs confirmation. The negative button has no action, and only the
                // positive button calls onDeleteClick with the bound item.
                MessageDialog(mContext)
                    .builder().setTitle("提示")
                    .setMessage("是否确认删除该条动态")
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton(getString(R.string.confirm), object :View.OnClickListener{
                        override fun onClick(v: View?) {
                            listener?.onDeleteClick(item)
                        }
                    })
                    .show()
            }
        })
        // 设置点赞点击事件
        viewHolder.setOnClickListener(R.id.tv_like_count, object : View.OnClickListener {
            override fun onClick(v: View?) {
                // i is the position captured when the row was bound, not read again at click time.
                listener?.onLikeClick(item, i)
            }
        })
        // 设置评论点击事件
        viewHolder.setOnClickListener(R.id.tv_comment_count, object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Hands over the row's dl_comment view rather than the tapped count view v.
                listener?.onCommentClick(viewHolder.getView(R.id.dl_comment), item)
            }
        })
    }

    /**
     * Gives every picture a 6dp top offset. When the grid holds more than one picture it also adds
     * a 6dp right offset, so a lone picture gets no side gap.
     */
    class DynamicSpacingDecoration : RecyclerView.ItemDecoration() {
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
