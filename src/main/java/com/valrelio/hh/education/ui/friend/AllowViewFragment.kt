/*
 * Shows a fixed list of four visibility options, marks the option passed in under "select_view"
 * (or the first one if none was passed), and returns the tapped option to the previous fragment.
 * initView runs first and reads the argument. onEnterAnimationEnd then builds the list, applies
 * the selection and hands the list to setupList. A tap packs the entity and its zero-based
 * position ("view_type") into a bundle, sends it as fragment result code 2 and pops this fragment.
 */
package com.valrelio.hh.education.ui.friend

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.valrelio.hh.education.R
import com.valrelio.hh.education.adapter.AllowViewAdapter
import com.valrelio.hh.education.model.AllowViewEntity
import com.valrelio.hh.education.widget.DividerItemDecoration
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.fragmentation.BaseFragment
import kotlinx.android.synthetic.main.fragment_allow_view.*

/**
 * <pre>
 *    desc   : 选择允许看的人界面
 *</pre>
 */
class AllowViewFragment : BaseFragment() {
    // Matched against the fixed options by title only, so the isSelected flag it carries is not
    // used.
    private var selectedEntity: AllowViewEntity? = null

    private var adapter: AllowViewAdapter? = null

    private val entities: ArrayList<AllowViewEntity> = ArrayList()

    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)

        // The order of these adds fixes the positions sent back as "view_type": 0 for the first
        // option through 3 for the last.
        entities.add(AllowViewEntity("全部可见", false))
        entities.add(AllowViewEntity("仅家长可见", false))
        entities.add(AllowViewEntity("仅老师可见", false))
        entities.add(AllowViewEntity("仅自己可见", false))

        // If a preselected entity was given but no title matches, no row is marked and the first
        // row is not used as a fallback.
        selectedEntity?.let {
            for (entity in entities) {
                if (entity.title == selectedEntity?.title) {
                    entity.isSelected = true
                    break
                }
            }
        } ?: let {
            // Without a preselected entity, the first option is the default.
            entities[0].isSelected = true
        }

        setupList(entities)
    }

    override fun initView(savedInstanceState: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)
        title_bar.setLeftLayoutClickListener(View.OnClickListener { pop() })
        // The arguments come from newInstance; when the key is absent, selectedEntity stays null.
        selectedEntity = arguments.getParcelable("select_view")
    }

    private fun setupList(list: ArrayList<AllowViewEntity>) {
        // The adapter and RecyclerView are set up only on the first call; later calls just redraw
        // the rows.
        if (adapter == null) {
            adapter = AllowViewAdapter(context, list, R.layout.recycler_item_allow_view)
            rv_allow_view.layoutManager = LinearLayoutManager(context)
            rv_allow_view.addItemDecoration(DividerItemDecoration(mActivity, 0, 1, mActivity.resources.getColor(R.color.line_color)))
            rv_allow_view.adapter = adapter
            adapter?.setOnItemClickListener(object : CommonAdapter.OnItemClickListener {
                override fun onItemClick(view: View, i: Int) {
                    val entity: AllowViewEntity? = adapter?.getItem(i)
                    val bundle = Bundle()
                    bundle.putParcelable("select_view", entity)
                    // This is the position in the list, e.g. tapping the third row sends 2.
                    bundle.putInt("view_type", i)
                    setFragmentResult(2, bundle)
                    pop()
                }
            })
        } else
            adapter?.notifyDataSetChanged()
    }


    override fun getLayoutId(): Int = R.layout.fragment_allow_view

    companion object {
        fun newInstance(args: Bundle): AllowViewFragment {
            val fragment = AllowViewFragment()
            fragment.arguments = args
            return fragment
        }
    }

}
