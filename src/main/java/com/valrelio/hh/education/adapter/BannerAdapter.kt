/*
 * Turns a list of home banners into full-bleed image pages for a looping pager and sends each tap
 * to a detail screen. setBanners only swaps the list reference and does not refresh the pager, so
 * the caller must notify afterwards. getRealCount reports the true banner count, and
 * instantiateItem folds any pager position back onto it. Taps post a StartBrotherEvent on RxBus
 * that carries the fragment to open.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.valrelio.hh.education.R
import com.valrelio.hh.education.base.RxBus
import com.valrelio.hh.education.model.HomeBannerEntity
import com.valrelio.hh.education.model.event.StartBrotherEvent
import com.valrelio.hh.education.ui.adviser.AdviserDetailFragment
import com.valrelio.hh.education.ui.institute.CourseDetailFragment
import com.valrelio.hh.education.ui.institute.InstituteDetailFragment
import com.valrelio.hh.education.ui.web.WebViewFragment
import com.valrelio.hh.education.widget.BasePagerAdapter
import com.renvafen.utils.ImageLoader

/**
 * 首页广告 Banner 适配器
 */
class BannerAdapter(
    private val context: Context,
    viewPager: ViewPager?
) : BasePagerAdapter<ViewPager>(viewPager) {

    /**
     * Null until setBanners is called, and while it is null the real count is 0.
     */
    private var banners: ArrayList<HomeBannerEntity>? = null

    fun setBanners(list: ArrayList<HomeBannerEntity>) {
        banners = list
    }

    override fun getRealCount(): Int = banners?.size ?: 0

    /**
     * convertView is a page handed back for reuse and is cast as an ImageView made here; otherwise
     * a new one is built.
     */
    override fun instantiateItem(convertView: View?, container: ViewGroup, position: Int): View {
        // ★ 复用 ImageView
        val imageView = (convertView as ImageView?) ?: ImageView(context)
        imageView.scaleType = ImageView.ScaleType.FIT_XY

        // Pager positions can run past the real count, so they wrap: with 3 banners, position 7
        // shows banner 1. With no list the divisor is 1 and banner comes out null.
        val realPos = position % (banners?.size ?: 1)
        val banner = banners?.get(realPos)

        ImageLoader.loadImage(
            context, imageView,
            banner?.imgUrl, R.drawable.list_item_place_photo
        )

        // ★ 图片点击：根据 hrefType 跳转不同页面
        imageView.setOnClickListener {
            // A missing banner gives type -1 and id 0, and any type outside 1 to 4 does nothing on
            // tap.
            val type = banner?.hrefType ?: -1
            val id   = banner?.hrefId   ?: 0
            when (type) {
                1 -> RxBus.getInstance().post(StartBrotherEvent(
                    InstituteDetailFragment.newInstance(Bundle().apply {
                        putInt("institute_id", id)
                    })
                ))
                2 -> RxBus.getInstance().post(StartBrotherEvent(
                    AdviserDetailFragment.newInstance(Bundle().apply {
                        putInt("adviser_id", id)
                    })
                ))
                3 -> RxBus.getInstance().post(StartBrotherEvent(
                    CourseDetailFragment.newInstance(Bundle().apply {
                        putInt("course_id", id)
                    })
                ))
                // Type 4 opens hrefLink in a web page instead of passing an id.
                4 -> RxBus.getInstance().post(StartBrotherEvent(
                    WebViewFragment.newInstance(Bundle().apply {
                        putString("url", banner?.hrefLink)
                    })
                ))
            }
        }
        return imageView
    }
}
