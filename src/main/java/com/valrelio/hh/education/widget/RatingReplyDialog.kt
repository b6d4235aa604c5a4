/*
 * A reply dialog with a five-star rating row and a text input. init creates five unrated entries.
 * On each show(), bindRatings resets them to five full stars, attaches a new horizontal adapter,
 * and lets taps refill the stars through fillStars, which also sets score. Submit passes the
 * trimmed text and score to the listener, then dismisses.
 */
package com.valrelio.hh.education.widget

import android.app.Dialog
import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.valrelio.hh.education.R
import com.valrelio.hh.education.adapter.RatingAdapter
import com.valrelio.hh.education.model.CommonRatingEntity
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.utils.ScreenUtil
import com.renvafen.widget.BaseDialog

/**
 * 课程评价回复弹窗（含评分 5 级 + 回复输入框）。
 */
class RatingReplyDialog(context: Context) : BaseDialog(context), View.OnClickListener {

    private var ratingList: RecyclerView? = null
    private var contentInput: EditText? = null
    private var listener: RatingSubmitListener? = null
    private val ratings = ArrayList<CommonRatingEntity>()
    /**
     * This ranges from 1 to 5 and equals the number of full stars set by fillStars.
     */
    private var score = 5 // default full score

    init {
        for (i in 0 until 5) {
            ratings.add(CommonRatingEntity(false))
        }
    }

    private fun bindRatings(list: ArrayList<CommonRatingEntity>) {
        // Every show resets the rating to five stars, so a rating picked in an earlier show is
        // discarded.
        fillStars(ratings, 4) // default to 5 stars
        val adapter = RatingAdapter(context, list, R.layout.recycler_item_course_reply_rating)
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        ratingList?.layoutManager = layoutManager
        ratingList?.adapter = adapter
        adapter.setOnItemClickListener(object : CommonAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                // Tapping position 2 clears all stars, fills the first three, and sets score to 3.
                fillStars(ratings, position)
                adapter.notifyDataSetChanged()
            }
        })
    }

    private fun fillStars(list: List<CommonRatingEntity>, index: Int) {
        for (entity in list) {
            entity.isFull = false
        }
        // An index outside 0..4 leaves every star empty but keeps the previous score.
        when (index) {
            0 -> { list[0].isFull = true; score = 1 }
            1 -> { list[0].isFull = true; list[1].isFull = true; score = 2 }
            2 -> { list[0].isFull = true; list[1].isFull = true; list[2].isFull = true; score = 3 }
            3 -> { list[0].isFull = true; list[1].isFull = true; list[2].isFull = true; list[3].isFull = true; score = 4 }
            4 -> { list[0].isFull = true; list[1].isFull = true; list[2].isFull = true; list[3].isFull = true; list[4].isFull = true; score = 5 }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_dialog_submit -> {
                // A null input becomes an empty string, and empty content is still submitted along
                // with the score.
                val content = contentInput?.text?.toString()?.trim() ?: ""
                listener?.onSubmit(content, score)
                dismiss()
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.dialog_course_reply

    fun setListener(listener: RatingSubmitListener?): RatingReplyDialog {
        this.listener = listener
        return this
    }

    fun build(): RatingReplyDialog {
        ratingList = contentView.findViewById(R.id.rv_reply_rating)
        contentInput = contentView.findViewById(R.id.et_reply_content)
        val submitView = contentView.findViewById<TextView>(R.id.tv_dialog_submit)
        submitView.setOnClickListener(this)

        dialog = Dialog(context, R.style.AlertDialogStyle)
        val width = (ScreenUtil.getScreenWidth(context) * 0.75f).toInt()
        dialog.setContentView(contentView, ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT))
        return this
    }

    override fun show() {
        super.show()
        // This runs after super.show(), so the ratings are rebound with a fresh adapter on every
        // show.
        bindRatings(ratings)
    }

    interface RatingSubmitListener {
        fun onSubmit(content: String, score: Int)
    }
}
