/*
 * Extends InstituteArticleAdapter so that, besides the article rows, it fills a detail header with
 * a banner pager, the institute's text fields, a follow toggle and a nested course list.
 * bindHeader must run first, because it looks up the header views and attaches the click handlers;
 * until then every bind call does nothing through the null-safe fields. bindInstitute and
 * bindCourses then fill the views. The banner and course adapters are created on the first call
 * and only refreshed on later calls. Follow, course and "more" clicks go to the InstituteListener
 * given to setListener, while a phone tap is handled here through a dialog, a CALL_PHONE
 * permission request and a call intent.
 */
package com.valrelio.hh.education.adapter

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.valrelio.hh.education.R
import com.valrelio.hh.education.UserDataManager
import com.valrelio.hh.education.model.ArticleListEntity
import com.valrelio.hh.education.model.CourseListEntity
import com.valrelio.hh.education.model.InstituteDetailEntity
import com.valrelio.hh.education.model.MultiPageEntity
import com.valrelio.hh.education.widget.DividerItemDecoration
import com.valrelio.hh.education.widget.SpeedScroller
import com.hjq.permissions.OnPermission
import com.hjq.permissions.XXPermissions
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.utils.ToastUtils
import com.renvafen.widget.MessageDialog
import java.util.ArrayList

class InstituteDetailHeader(context: Context,
                            data: ArrayList<ArticleListEntity>,
                            layoutRes: Int) : InstituteArticleAdapter(context, data, layoutRes)
  , View.OnClickListener {

  private var bannerPager: ViewPager? = null
  private var nameView: TextView? = null
  private var summaryView: TextView? = null
  private var phoneView: TextView? = null
  private var addressView: TextView? = null
  private var followView: TextView? = null
  private var courseList: RecyclerView? = null
  private var bannerAdapter: BannerPagerAdapter? = null
  private var courseAdapter: CourseAdapter? = null
  private var listener: InstituteListener? = null

  /**
   * The one list handed to CourseAdapter. bindCourses clears and refills it in place, so
   * refreshing the adapter built on the first call is enough to show new data.
   */
  private val courses = ArrayList<CourseListEntity>()

  // Swaps the pager's private scroller via reflection to change the paging speed
  private fun replaceScroller() {
    try {
      val field = ViewPager::class.java.getDeclaredField("mScroller")
      field.isAccessible = true
      val scroller = SpeedScroller(mContext)
      field.set(bannerPager, scroller)
    } catch (e: Exception) {
      // Any failure, such as the private field not being found, is only logged, and the pager
      // keeps its default scroller.
      e.printStackTrace()
    }

  }

  private fun setBannerImages(images: ArrayList<String>) {
    // The first call swaps the scroller, builds the adapter and attaches it to the pager. Later
    // calls only replace the URLs and notify, so the scroller is swapped at most once.
    if (bannerAdapter == null) {
      replaceScroller()
      bannerAdapter = BannerPagerAdapter(mContext, bannerPager)
      bannerAdapter?.setImageUrls(images)
      bannerPager?.adapter = bannerAdapter
    } else {
      bannerAdapter?.setImageUrls(images)
      bannerAdapter?.notifyDataSetChanged()
    }
  }

  private fun setupCourseList(items: ArrayList<CourseListEntity>) {
    // Only the first call uses items. Later calls ignore their argument and just notify, so they
    // depend on the caller refilling that same list, as bindCourses does.
    if (courseAdapter == null) {
      courseAdapter = CourseAdapter(mContext, items, R.layout.recycler_item_institute_course)
      courseList?.layoutManager = LinearLayoutManager(mContext)
      courseList?.addItemDecoration(DividerItemDecoration(mContext, 0, 1, mContext.resources.getColor(R.color.line_color)))
      courseList?.adapter = courseAdapter
      courseAdapter?.setOnItemClickListener(object : CommonAdapter.OnItemClickListener {
        override fun onItemClick(view: View, position: Int) {
          // The position is mapped back to its entity, which may be null, before it is passed to
          // the listener.
          val entity = courseAdapter?.getItem(position)
          listener?.onCourseClick(entity)
        }
      })
    } else {
      courseAdapter?.notifyDataSetChanged()
    }
  }

  override fun onClick(view: View) {
    when (view.id) {
      R.id.ll_course_more -> {
        if (listener != null) {
          listener!!.onCourseMoreClick()
        }
      }
      R.id.ll_article_more -> {
        if (listener != null) {
          listener!!.onArticleMoreClick()
        }
      }
      R.id.tv_institute_follow -> {
        if (listener != null) {
          // Passes the requested new state, which is the opposite of the current selection, or
          // false if there is no follow view. It does not flip isSelected itself, so the listener
          // must call setFollowed once the change takes effect.
          listener!!.onFollowClick(followView != null && !followView!!.isSelected)
        }
      }
      R.id.tv_institute_phone -> {
        // The number is read back from the displayed text and trimmed. If it is blank or missing,
        // the tap does nothing.
        val phone = phoneView?.text?.toString()?.trim() ?: ""
        if (phone.isNotEmpty()) {
          MessageDialog(mContext).builder()
              .setMessage(phone)
              .setNegativeButton(getString(R.string.cancel), null)
              .setPositiveButton("呼叫", object : View.OnClickListener {
                override fun onClick(v: View) {
                  // Requires the adapter's context to be an Activity, otherwise this cast throws
                  // when the call button is pressed.
                  XXPermissions.with(mContext as Activity)
                      .permission(Manifest.permission.CALL_PHONE)
                      .request(object : OnPermission {
                        override fun hasPermission(granted: List<String>?, all: Boolean) {
                          mContext.startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$phone")))
                        }

                        // On denial, a second dialog offers to open the app's permission settings
                        // instead of calling.
                        override fun noPermission(denied: List<String>?, quick: Boolean) {
                          MessageDialog(mContext).builder()
                              .setTitle("温馨提示")
                              .setMessage("此功能需要拨打电话权限，请准允我们使用此项权限。可在-设置-应用-" + getString(R.string.app_name) + "-权限进行开启!")
                              .setNegativeButton(getString(R.string.cancel), null)
                              .setPositiveButton("带我去设置", object : View.OnClickListener {
                                override fun onClick(v: View) {
                                  XXPermissions.gotoPermissionSettings(mContext)
                                }
                              })
                              .show()
                        }
                      })
                }
              })
              .show()
        }
      }
    }
  }

  /**
   * Must be called with the inflated header before bindInstitute, bindCourses or setFollowed,
   * because those only write to the views stored here.
   */
  fun bindHeader(headerView: View) {
    bannerPager = headerView.findViewById<ViewPager>(R.id.vp_institute_loop)
    nameView = headerView.findViewById<TextView>(R.id.tv_institute_name)
    summaryView = headerView.findViewById<TextView>(R.id.tv_institute_summary)
    phoneView = headerView.findViewById<TextView>(R.id.tv_institute_phone)
    addressView = headerView.findViewById<TextView>(R.id.tv_institute_address)
    followView = headerView.findViewById<TextView>(R.id.tv_institute_follow)
    courseList = headerView.findViewById<RecyclerView>(R.id.rv_course_list)

    headerView.findViewById<TextView>(R.id.tv_institute_phone).setOnClickListener(this)
    followView?.setOnClickListener(this)
    headerView.findViewById<LinearLayout>(R.id.ll_course_more).setOnClickListener(this)
    headerView.findViewById<LinearLayout>(R.id.ll_article_more).setOnClickListener(this)

    UserDataManager.hookClickListener(mContext, followView)
  }

  fun setListener(listener: InstituteListener) {
    this.listener = listener
  }

  /**
   * A null entity clears every text and shows the institute as not followed. The banner keeps its
   * old images whenever the image list is null.
   */
  fun bindInstitute(entity: InstituteDetailEntity?) {
    val images = entity?.carouselImages
    if (images != null) {
      setBannerImages(images)
    }
    nameView?.text = entity?.agencyTitle
    summaryView?.text = entity?.agencyIntroduction
    phoneView?.text = entity?.phone
    addressView?.text = entity?.address
    setFollowed(entity != null && entity.like)
  }

  /**
   * A null or empty page still clears the list and refreshes it, so old courses never remain on
   * screen.
   */
  fun bindCourses(entity: MultiPageEntity<CourseListEntity>?) {
    courses.clear()
    val list = entity?.list
    if (list != null && !list.isEmpty()) {
      courses.addAll(list)
    }
    setupCourseList(courses)
  }

  /**
   * The follow view's selected state is the single record of whether the institute is followed,
   * and onClick reads it to work out the next state.
   */
  fun setFollowed(followed: Boolean) {
    followView?.isSelected = followed
  }

  interface InstituteListener {

    fun onFollowClick(followed: Boolean)

    fun onCourseMoreClick()

    fun onCourseClick(entity: CourseListEntity?)

    fun onArticleMoreClick()

  }
}
