/*
 * Binds course videos into list rows, showing each video's cover image and using its name as the
 * title.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import com.valrelio.hh.education.R
import com.valrelio.hh.education.model.CourseVideoEntity
import com.renvafen.adapter.recyclerview.base.ViewHolder
import com.renvafen.adapter.recyclerview.CommonAdapter
import java.util.ArrayList

class CourseVideoAdapter(context: Context, data: ArrayList<CourseVideoEntity>, layoutId: Int)
    : CommonAdapter<CourseVideoEntity>(context, data, layoutId) {
    override fun convert(viewHolder: ViewHolder, item: CourseVideoEntity, position: Int) {
        // Uses the shared list placeholder drawable, the same one the banner pages fall back to.
        viewHolder.setImageUrl(R.id.iv_video_avatar, item.videoImg, R.drawable.list_item_place_photo, 10)
        viewHolder.setText(R.id.tv_video_title, item.videoName)
    }
}
