/*
 * Feeds past search terms to a flow layout, inflating a scaled view for each term and returning
 * the raw string as that item's text.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import android.view.View
import android.widget.TextView

import com.valrelio.hh.education.R
import com.valrelio.hh.education.widget.AutoFlowAdapter
import com.renvafen.utils.SizeUtils

/**
 * 搜索历史流式布局适配器
 */
class SearchHistoryAdapter(context: Context, data: ArrayList<String>, layoutId: Int) : AutoFlowAdapter<String>(context, data, layoutId) {

    override fun getView(i: Int): View {
        // Inflated without a parent, so every call builds a new view and no layout params from a
        // root are applied.
        val view = mInflater.inflate(mLayoutId, null)
        SizeUtils.scaleView(view)
        view.findViewById<TextView>(R.id.tv_search_title).text = getItem(i)
        return view
    }

    override fun getItemText(i: Int): String = getItem(i)
}
