/*
 * Draws the stars of a rating strip, one row per CommonRatingEntity. The entity's isFull flag sets
 * the star image's enabled state.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import com.valrelio.hh.education.R
import com.valrelio.hh.education.model.CommonRatingEntity
import com.renvafen.adapter.recyclerview.base.ViewHolder
import com.renvafen.adapter.recyclerview.CommonAdapter
import java.util.ArrayList

class RatingAdapter(context: Context, data: ArrayList<CommonRatingEntity>, layoutId: Int)
    : CommonAdapter<CommonRatingEntity>(context, data, layoutId) {
    override fun convert(viewHolder: ViewHolder, item: CommonRatingEntity, position: Int) {
        viewHolder.setEnabled(R.id.iv_reply_rating, item.isFull)
    }
}
