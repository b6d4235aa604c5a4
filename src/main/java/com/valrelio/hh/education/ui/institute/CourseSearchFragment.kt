/*
 * Runs a keyword search for institutes, advisers and courses, and shows past keywords as tappable
 * history. Typing with the keyboard's search action, tapping the title search button or tapping a
 * history item all go through searchWithKeyword. That method hides the history, shows the result
 * list and the loading indicator, and asks the presenter to search with the device coordinates.
 * The presenter answers through the two callbacks bound in observeData, which end the loading
 * state. Results are copied into one shared list, and setupResultList builds the adapters on the
 * first answer and only refreshes them after that.
 */
package com.valrelio.hh.education.ui.institute

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.valrelio.hh.education.EduApplication
import com.valrelio.hh.education.R
import com.valrelio.hh.education.UserPrefs
import com.valrelio.hh.education.adapter.SearchHistoryAdapter
import com.valrelio.hh.education.adapter.SearchResultAdapter
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.model.CourseListEntity
import com.valrelio.hh.education.model.SearchListEntity
import com.valrelio.hh.education.ui.adviser.AdviserDetailFragment
import com.valrelio.hh.education.widget.AutoFlowLayout
import com.jakewharton.rxbinding2.widget.RxTextView
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.wrapper.EmptyWrapper
import com.renvafen.utils.ToastUtils
import com.renvafen.widget.MessageDialog
import kotlinx.android.synthetic.main.fragment_course_search.*

class CourseSearchFragment : MVVMFragment<InstituteViewModel>(), View.OnClickListener {

    // The result adapter is built over this same list, so results must be replaced by clearing and
    // refilling it in place. Assigning a new list here would leave the adapter showing the old
    // items.
    private val searchResults: ArrayList<SearchListEntity> = arrayListOf()
    private var searchAdapter: SearchResultAdapter? = null
    private var emptyWrapperAdapter: EmptyWrapper? = null
    // The keyword of the latest search, typed or tapped in the history, which the results highlight.
    private var searchKeyword = ""

    // The keyboard is opened and the history loaded only after the enter animation ends. A null or
    // empty history leaves the history area as the layout defines it.
    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        showSoftInput(et_search_course)
        val prefs = UserPrefs.getInstance()
        val searchHistory = prefs?.searchHistory
        if (searchHistory != null && searchHistory.isNotEmpty()) {
            showSearchHistory(searchHistory)
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)
        iv_title_back.setOnClickListener(this)
        tv_title_search.setOnClickListener(this)
        iv_clear_history.setOnClickListener(this)
        // Only the IME search action starts a search. The text is trimmed, so input such as "   "
        // becomes empty and is ignored. A valid keyword is searched and then saved to the history.
        RxTextView.editorActionEvents(et_search_course)
                .subscribe { editorActionEvent ->
                    if (editorActionEvent.actionId() == EditorInfo.IME_ACTION_SEARCH) {
                        val editText = et_search_course
                        val keyword = editText.text.toString().trim()
                        if (keyword.isNotEmpty()) {
                            searchWithKeyword(keyword)
                            val prefs = UserPrefs.getInstance()
                            prefs?.addSearchHistory(keyword)
                        }
                    }
                }
    }

	override fun getLayoutId(): Int = R.layout.fragment_course_search

	override fun createPresenter(): InstituteViewModel {
		return InstituteViewModel(context)
	}

	override fun observeData() {
		super.observeData()
		// Every answer, including a null or empty list, clears the previous results before the
		// list is rebuilt. A search with no hits therefore shows the empty view rather than stale
		// items.
		val observer = object : Callback<List<SearchListEntity>> {
			override fun accept(list: List<SearchListEntity>?) {
				mActivity.hideLoading()
				searchResults.clear()
				if (list != null && list.isNotEmpty()) {
					searchResults.addAll(list)
				}
				setupResultList(searchResults)
			}
		}
		bindCallback(presenter?.searchListHolder, observer)
		// Messages from the presenter also hide the loading indicator, so a search that ends with
		// a message does not leave it showing.
		val toast = object : Callback<String> {
			override fun accept(s: String?) {
				mActivity.hideLoading()
				ToastUtils.show(context, s)
			}
		}
		bindCallback(presenter?.stringData, toast)
	}

	// The view switches from history to results before the answer arrives. The loading indicator
	// shown here is hidden only by the callbacks in observeData.
	private fun searchWithKeyword(s: String) {
		searchKeyword = s
		var lay = ll_search_history
		lay.visibility = View.GONE
		var recyc = rv_search_result
		recyc.visibility = View.VISIBLE
		mActivity.showLoading()
		val app = EduApplication.getInstance()
		// Both coordinates fall back to 0.0 when there is no application instance.
		val longitude = app?.longitude ?: 0.0
		val latitude = app?.latitude ?: 0.0
		presenter?.searchInstitutes(s, longitude, latitude)
	}

	// Tapping a history item behaves like typing that keyword: it runs the search and adds the
	// keyword to the history again.
	private fun showSearchHistory(history: ArrayList<String>) {
		val historyAdapter = SearchHistoryAdapter(context,
				history,
				R.layout.list_item_search_history)
		(fl_search_history as AutoFlowLayout<String>).setAdapter(historyAdapter)
		fl_search_history
				.setOnItemClickListener(object : AutoFlowLayout.OnItemClickListener {
					override fun onItemClick(position: Int,
											 view: View) {
						val keyword = historyAdapter.getItem(position)
						searchWithKeyword(keyword)
						val prefs = UserPrefs.getInstance()
						prefs?.addSearchHistory(keyword)
					}
				})
	}

	// On the first call, the adapter, layout manager, empty wrapper and click listeners are set up
	// once. Later calls only notify the wrapper, which works because the adapter shares the
	// refilled list.
	private fun setupResultList(searchResults: ArrayList<SearchListEntity>) {
		if (searchAdapter == null) {
			searchAdapter = SearchResultAdapter(context,
					searchResults,
					R.layout.recycler_item_search_institute)
			var recyc = rv_search_result
			setLinearLayoutManager(recyc, RecyclerView.VERTICAL)
			// The wrapper shows the empty layout when the wrapped adapter has no items, and
			// replaces its title text with a fixed message.
			emptyWrapperAdapter = object : EmptyWrapper(context, searchAdapter) {
				override fun onBindEmptyView(emptyView: View) {
					super.onBindEmptyView(emptyView)
					val emptyTv = emptyView.findViewById<TextView>(R.id.tv_empty_title)
					emptyTv.text = "暂无结果"
				}
			}
			emptyWrapperAdapter?.setEmptyView(R.layout.view_loading_data_empty)
			rv_search_result
					.setAdapter(emptyWrapperAdapter)
			// A result with an agency opens the institute detail page. Otherwise a result with an
			// adviser opens the adviser detail page. If both are set, the agency wins; if neither
			// is set, the tap does nothing.
			searchAdapter?.setOnItemClickListener(object : CommonAdapter.OnItemClickListener {
				override fun onItemClick(view: View, position: Int) {
					var search = searchAdapter?.getItem(position)
					var institute = search?.agency
					var adviser = search?.adviser
					if (institute != null) {
						val b = Bundle()
						b.putInt("institute_id", institute.agencyId)
						start(InstituteDetailFragment.newInstance(b))
					} else if (adviser != null) {
						val b = Bundle()
						b.putInt("adviser_id", adviser.adviserId)
						start(AdviserDetailFragment.newInstance(b))
					}
				}
			})
			searchAdapter?.setListener(object : SearchResultAdapter.OnCourseClickListener {
				override fun onCourseClick(course: CourseListEntity) {
					val b = Bundle()
					b.putInt("course_id", course.subjectId)
					start(CourseDetailFragment.newInstance(b))
				}
			})
		} else {
			emptyWrapperAdapter?.notifyDataSetChanged()
		}
		// The keyword is set on every call, including refreshes, so the highlighting follows the
		// latest search.
		searchAdapter?.setKeyword(searchKeyword)
	}

    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_title_back -> pop()
            // The title search button repeats the IME path: the text is trimmed, blank input is
            // ignored, and a valid keyword is searched and saved.
            R.id.tv_title_search -> {
                val keyword = et_search_course.text.toString().trim()
                if (keyword.isNotEmpty()) {
                    searchWithKeyword(keyword)
                    val prefs = UserPrefs.getInstance()
                    prefs?.addSearchHistory(keyword)
                }
            }
            // Only the confirm button clears the history, through the shared listener. The cancel
            // button is given no listener.
            R.id.iv_clear_history -> MessageDialog(context).builder()
                    .setTitle("提示")
                    .setMessage("是否确认删除历史记录")
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton(getString(R.string.confirm), ClearHistoryListener.INSTANCE)
                    .show()
        }
    }
}
