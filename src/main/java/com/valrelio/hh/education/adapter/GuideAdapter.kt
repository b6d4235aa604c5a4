/*
 * Supplies a fixed four-page guide in which each page is one full-bleed ImageView, reused when one
 * is offered back, showing a drawable picked by position.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.valrelio.hh.education.R
import com.valrelio.hh.education.widget.RecyclingPagerAdapter

/**
 * 引导页适配器
 */
class GuideAdapter(private val context: Context) : RecyclingPagerAdapter() {

    override fun getCount(): Int = 4

    override fun getView(position: Int, convertView: View?, container: ViewGroup): View {
        val imageView = convertView as ImageView? ?: ImageView(context)
        imageView.scaleType = ImageView.ScaleType.FIT_XY
        // Positions 0 to 2 pick guide_a to guide_c; 3 and anything beyond it fall to guide_d.
        val resId = when (position) {
            0 -> R.drawable.guide_a
            1 -> R.drawable.guide_b
            2 -> R.drawable.guide_c
            else -> R.drawable.guide_d
        }
        imageView.setImageResource(resId)
        return imageView
    }
}
