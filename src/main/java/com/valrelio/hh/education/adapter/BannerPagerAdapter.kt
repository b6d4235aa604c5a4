/*
 * Supplies banner pages to a ViewPager. Each page is an ImageView, reused when one is passed in,
 * stretched to fit, and loaded from the URL list given to setImageUrls. Positions past the end of
 * the list wrap around.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.valrelio.hh.education.R
import com.valrelio.hh.education.widget.BasePagerAdapter
import com.renvafen.utils.ImageLoader
import java.util.ArrayList

class BannerPagerAdapter(private val context: Context, pager: ViewPager?) : BasePagerAdapter<ViewPager>(pager) {
    /**
     * Stays null until setImageUrls is called, so getCount reports zero pages before then.
     */
    private var imageUrls: ArrayList<String>? = null

    override fun getCount(): Int {
        return imageUrls?.size ?: 0
    }

    override fun instantiateItem(view: View?, container: ViewGroup, position: Int): View? {
        val ivBanner = if (view == null) ImageView(context) else view as ImageView
        ivBanner.scaleType = ImageView.ScaleType.FIT_XY
        // wrap the position so the banner can loop
        val pos = position % (imageUrls?.size ?: 1)
        val imgUrl = imageUrls?.get(pos)
        ImageLoader.loadImage(context, ivBanner, imgUrl, R.drawable.list_item_place_photo)
        // Attaching the shared do-nothing listener makes the image clickable without any action on
        // tap.
        ivBanner.setOnClickListener(NoOpClickListener)
        return ivBanner
    }

    fun setImageUrls(imageUrls: ArrayList<String>) {
        this.imageUrls = imageUrls
    }

}
