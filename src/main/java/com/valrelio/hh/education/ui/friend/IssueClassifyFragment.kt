/*
 * Shows a fixed list of five post categories, marks the category passed in under "select_classify"
 * (or the first one if none was passed), and returns the tapped category. initView reads the
 * argument before onEnterAnimationEnd builds the list, applies the selection and calls setupList.
 * A tap sends the entity and a one-based index under "issue_classify" as fragment result code 1,
 * then pops this fragment.
 */
package com.valrelio.hh.education.ui.friend

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.valrelio.hh.education.R
import com.valrelio.hh.education.adapter.IssueClassifyAdapter
import com.valrelio.hh.education.model.IssueClassifyEntity
import com.valrelio.hh.education.widget.DividerItemDecoration
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.fragmentation.BaseFragment
import kotlinx.android.synthetic.main.fragment_issue_classify.*

/**
 * <pre>
 *    desc   : 选择分类界面
 *</pre>
 */
class IssueClassifyFragment : BaseFragment() {

    // Matched against the fixed categories by title only.
    private var selectedEntity: IssueClassifyEntity? = null

    private var adapter: IssueClassifyAdapter? = null

    private val entities: ArrayList<IssueClassifyEntity> = ArrayList()


    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)

        // The order of these adds fixes the index sent back: the first category gives 1 and the
        // fifth gives 5.
        entities.add(IssueClassifyEntity("生活点滴", false))
        entities.add(IssueClassifyEntity("健康动态", false))
        entities.add(IssueClassifyEntity("知识学习", false))
        entities.add(IssueClassifyEntity("爱好特长", false))
        entities.add(IssueClassifyEntity("社会参与", false))

        // When a preselected title matches none of the categories, no row is marked.
        selectedEntity?.let {
            for (entity in entities) {
                if (entity.title == selectedEntity?.title) {
                    entity.isSelected = true
                    break
                }
            }
        } ?: let {
            // Without a preselected entity, the first category is selected by default.
            entities[0].isSelected = true
        }

        setupList(entities)
    }

    override fun initView(savedInstanceState: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)
        title_bar.setLeftLayoutClickListener(View.OnClickListener { pop() })
        // The arguments come from newInstance; a missing key leaves selectedEntity null.
        selectedEntity = arguments.getParcelable("select_classify")

    }

    private fun setupList(list: ArrayList<IssueClassifyEntity>) {
        // The adapter is created once, and later calls only notify it of data changes.
        if (adapter == null) {
            adapter = IssueClassifyAdapter(context, list, R.layout.recycler_item_issue_classify)
            rv_issue_classify.layoutManager = LinearLayoutManager(context)
            rv_issue_classify.addItemDecoration(DividerItemDecoration(mActivity, 0, 1, mActivity.resources.getColor(R.color.line_color)))
            rv_issue_classify.adapter = adapter
            adapter?.setOnItemClickListener(object : CommonAdapter.OnItemClickListener {
                override fun onItemClick(view: View, i: Int) {
                    val entity: IssueClassifyEntity? = adapter?.getItem(i)
                    val bundle = Bundle()
                    bundle.putParcelable("select_classify", entity)
                    // The index is one-based, unlike the list position, e.g. tapping the second
                    // row sends 2.
                    bundle.putInt("issue_classify", i+1)
                    setFragmentResult(1, bundle)
                    pop()
                }
            })
        } else
            adapter?.notifyDataSetChanged()
    }


    override fun getLayoutId(): Int = R.layout.fragment_issue_classify

    companion object {
        fun newInstance(args: Bundle): IssueClassifyFragment {
            val fragment = IssueClassifyFragment()
            fragment.arguments = args
            return fragment
        }
    }

}
