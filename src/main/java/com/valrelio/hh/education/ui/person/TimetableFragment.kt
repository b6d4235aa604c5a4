/*
 * Shows the current user's weekly timetable as a header of seven day names above a morning list
 * and an afternoon list. When the enter animation ends, it asks the presenter to load the
 * timetable by user id. The timetable data bound in observeData is split into the two lists and
 * pushed into their adapters, and the presenter's string messages become toasts. Course updates
 * arriving as CourseUpdateEvent on RxBus are forwarded to the presenter. onDestroyView drops the
 * bus subscription and the adapters so that a new view starts fresh.
 */
package com.valrelio.hh.education.ui.person

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager

import com.valrelio.hh.education.R
import com.valrelio.hh.education.UserDataManager
import com.valrelio.hh.education.adapter.TimetableAdapter
import com.valrelio.hh.education.adapter.WeekTitleAdapter
import com.valrelio.hh.education.base.BaseObserver
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.base.RxBus
import com.valrelio.hh.education.model.TimetableEntity
import com.valrelio.hh.education.model.event.CourseUpdateEvent
import com.renvafen.utils.ToastUtils

import kotlinx.android.synthetic.main.fragment_timetable.*

import java.util.Arrays

class TimetableFragment : MVVMFragment<PersonPresenter>() {

    /**
     * Built on the first data and reset to null with the view; null means the matching
     * RecyclerView has no adapter yet.
     */
    private var amAdapter: TimetableAdapter? = null
    private var pmAdapter: TimetableAdapter? = null
    /**
     * These lists live as long as the fragment and are refilled in place, because each adapter
     * keeps a reference to its list.
     */
    private val morningList = ArrayList<TimetableEntity>()
    private val afternoonList = ArrayList<TimetableEntity>()

    override fun getLayoutId(): Int = R.layout.fragment_timetable

    override fun createPresenter(): PersonPresenter {
        return PersonPresenter(context)
    }

    override fun initView(state: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)
        title_bar.setLeftLayoutClickListener { v -> pop() }
    }


    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        presenter?.loadUserTimetable(UserDataManager.getUserId())
        // The labels run Monday to Sunday, one per column of the horizontal header.
        setupWeekHeader(ArrayList(Arrays.asList("周一", "周二", "周三", "周四", "周五", "周六", "周日")))
    }

    override fun registerEvents() {
        super.registerEvents()
        // The subscription is registered under this fragment, which is the key that
        // removeSubscriptions uses in onDestroyView.
        RxBus.getInstance().addSubscription(this, RxBus.getInstance().toObservable(CourseUpdateEvent::class.java).subscribeWith(object : BaseObserver<CourseUpdateEvent>() {
            override fun consume(courseUpdateEvent: CourseUpdateEvent?) {
                // A null event passes null for the name, day and number to the presenter.
                presenter?.updateTimetableCourse(courseUpdateEvent?.name, courseUpdateEvent?.day, courseUpdateEvent?.num)
            }
        }))
    }

    override fun observeData() {
        super.observeData()
        bindCallback(presenter?.getTimetableData(), object : Callback<List<TimetableEntity>> {
            override fun accept(timetableEntities: List<TimetableEntity>?) {
                // Fewer than seven entries are ignored, leaving both lists as they were. Example:
                // with 10 entries, indices 0 to 3 go to the morning list and 4 to 9 go to the
                // afternoon list.
                if (timetableEntities != null && timetableEntities.size >= 7) {
                    // 前4节为上午课程，其余为下午课程
                    morningList.clear()
                    // addAll copies the elements of the subList view, so these lists do not share
                    // structure with the presenter's list.
                    morningList.addAll(timetableEntities.subList(0, 4))
                    setupAmAdapter(morningList)
                    afternoonList.clear()
                    afternoonList.addAll(timetableEntities.subList(4, timetableEntities.size))
                    setupPmAdapter(afternoonList)
                }
            }
        })

        bindCallback(presenter?.stringData, object : Callback<String> {
            override fun accept(s: String?) {
                // Each message from the presenter is shown as a toast.
                ToastUtils.show(context, s)
            }
        })
    }

    private fun setupWeekHeader(data: ArrayList<String>) {
        val weekTitleAdapter = WeekTitleAdapter(context,data,R.layout.recycler_item_timetable_week)
        val linearLayoutManager = LinearLayoutManager(context)
        linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        rv_timetable_week.layoutManager = linearLayoutManager
        rv_timetable_week.adapter = weekTitleAdapter
    }

    /**
     * The adapter is built on the first data for each view. Later updates just notify it, since it
     * already holds morningList by reference.
     */
    private fun setupAmAdapter(data: ArrayList<TimetableEntity>) {
        if (amAdapter == null) {
            amAdapter = TimetableAdapter(context,data,R.layout.recycler_item_timetable_class)
            rv_timetable_am.layoutManager = LinearLayoutManager(context)
            rv_timetable_am.adapter = amAdapter
        } else {
            amAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Follows the same rule as setupAmAdapter, for the afternoon list.
     */
    private fun setupPmAdapter(data: ArrayList<TimetableEntity>) {
        if (pmAdapter == null) {
            pmAdapter = TimetableAdapter(context,data,R.layout.recycler_item_timetable_class)
            rv_timetable_pm.layoutManager = LinearLayoutManager(context)
            rv_timetable_pm.adapter = pmAdapter
        } else {
            pmAdapter?.notifyDataSetChanged()
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
        RxBus.getInstance().removeSubscriptions(this)
        // A recreated view gets new RecyclerViews, so the adapters are built again for them.
        amAdapter = null
        pmAdapter = null
    }
}
