/*
 * Shows chosen photos in a list whose last entry is always rendered as an add-photo button, with a
 * delete icon on each photo. Deleting a photo removes it from the adapter data and, at the same
 * position, from the separate uploadedPhotos list, so the two lists are expected to stay
 * index-aligned. Taps on the add button are forwarded to an optional listener.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import android.view.View

import com.valrelio.hh.education.R
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.base.ItemViewDelegate
import com.renvafen.adapter.recyclerview.base.ViewHolder
import com.renvafen.utils.ListUtil

/**
 * uploadedPhotos is the caller's list, and it is edited in place when a photo is deleted.
 */
class UploadPhotoAdapter(context: Context, data: ArrayList<String>, private val uploadedPhotos: ArrayList<String>, layoutId: Int)
    : CommonAdapter<String>(context, data, layoutId) {
    private var photoListener: OnAddPhotoListener? = null

    init {
        // 最后一项显示为添加照片的按钮
        addItemViewDelegate(object : ItemViewDelegate<String> {
            override fun getItemViewLayoutId(): Int = R.layout.recycler_item_upload_photo_footer

            override fun convert(holder: ViewHolder, t: String, position: Int) {
                bindFooter(holder)
            }

            // The last data entry is a placeholder whose string is never displayed, so callers
            // must keep one at the end.
            override fun isForViewType(entity: String?, position: Int): Boolean = position == mData.size - 1
        })
    }

    fun setPhotoListener(listener: OnAddPhotoListener) {
        this.photoListener = listener
    }

    override fun convert(viewHolder: ViewHolder, item: String, position: Int) {
        viewHolder.run {
            setImageUrl(R.id.iv_upload_photo, item, -1)
            setOnClickListener(R.id.iv_delete_photo, object : View.OnClickListener {
                override fun onClick(v: View?) {
                    removeItem(item)
                    // position is the one captured when this row was bound; the size check stops
                    // removeAt from going out of range when uploadedPhotos is shorter.
                    if (!ListUtil.isEmpty(uploadedPhotos) && position < uploadedPhotos.size) {
                        uploadedPhotos.removeAt(position)
                    }
                }
            })
        }
    }

    private fun bindFooter(holder: ViewHolder) {
        holder.setOnClickListener(R.id.iv_add_photo, object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Does nothing if no listener has been set.
                photoListener?.onAddPhotoClick()
            }
        })
    }

    interface OnAddPhotoListener {
        fun onAddPhotoClick()
    }
}
