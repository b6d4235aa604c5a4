/*
 * Backs a city ListView with alphabetical section headers, a SectionIndexer for fast scrolling and
 * a text filter. convert shows a header whenever a city's index differs from the previous row's.
 * buildSections derives the same grouping into two lookup maps that the indexer getters read. The
 * filter searches the list copied at construction, matching city names or space-separated pinyin
 * syllables. On publish it replaces the adapter's items with the matches, so sections must be
 * rebuilt through getSections after filtering.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import android.support.annotation.NonNull
import android.util.SparseIntArray
import android.view.View
import android.widget.Filter
import android.widget.SectionIndexer
import com.valrelio.hh.education.R
import com.valrelio.hh.education.model.CityDataEntity
import com.renvafen.adapter.SingleLayoutAdapter
import com.renvafen.adapter.listview.base.ViewHolder
import com.renvafen.utils.Logger
import com.renvafen.utils.StringUtils

/**
 * @describe：城市列表
 */
class CityListAdapter(context: Context, data: ArrayList<CityDataEntity.CityListBean>, layoutId: Int) :
    SingleLayoutAdapter<CityDataEntity
    .CityListBean>(context, data, layoutId), SectionIndexer {

    // Created on the first getFilter call and reused afterwards, so every filter pass searches the
    // same construction-time list.
    private var cityFilter: CityFilter? = null
    // Both maps stay null until getSections runs buildSections, and until then the indexer getters
    // return 0. Once built, they reflect the items as they were at the last build.
    private var sectionToPosition: SparseIntArray? = null
    private var positionToSection: SparseIntArray? = null
    // This is a copy of the list taken at construction. An empty prefix restores it, because
    // filtering replaces items in place.
    private val dataCopy = ArrayList<CityDataEntity.CityListBean>()

    init {
        this.dataCopy.addAll(data)
    }

    @NonNull
    override fun getFilter(): Filter {
        return cityFilter ?: CityFilter(dataCopy).also { cityFilter = it }
    }

    // SparseIntArray.get yields 0 for a key it lacks. That also covers section 0, which
    // buildSections never stores and which always begins at position 0.
    override fun getPositionForSection(sectionIndex: Int): Int {
        return sectionToPosition?.get(sectionIndex) ?: 0
    }

    override fun getSectionForPosition(position: Int): Int {
        return positionToSection?.get(position) ?: 0
    }

    // Rebuilds the sections and both maps on every call, so the indexer follows the current,
    // possibly filtered, items.
    override fun getSections(): Array<out Any> {
        return buildSections()
    }

    override fun convert(viewHolder: ViewHolder, item: CityDataEntity.CityListBean, position: Int) {
        var title: String? = null
        val index = item.index
        // The first row always shows its header. A later row shows one only when
        // StringUtils.isSameText finds its index differs from the row above; a null row above
        // counts as "#".
        if (position == 0) {
            title = index
        } else {
            val preEntity = getItem(position - 1)
            val preIndex = if (preEntity == null) "#" else preEntity.index
            if (!StringUtils.isSameText(index, preIndex)) {
                title = index
            }
        }
        viewHolder.setVisibility(R.id.tv_index_header, if (title == null) View.GONE else View.VISIBLE)
        viewHolder.setText(R.id.tv_index_header, title)
        viewHolder.setText(R.id.tv_city_name, item.name)
    }

    /**
     * 构建索引，设置索引和列表位置的对应 SectionToPosition为section对应的第一个position
     */
    fun buildSections(): Array<String> {
        // Section 0 is the first row's index ("#" when there is none) and covers position 0. From
        // position 1 on, a new section opens whenever index changes. Example: indexes A,A,B,B,C
        // give [A,B,C], sectionToPosition {1:2, 2:4} and
        // positionToSection {1:0, 2:1, 3:1, 4:2}.
        val size = count
        sectionToPosition = SparseIntArray(size)
        positionToSection = SparseIntArray(size)

        val sections = ArrayList<String>()
        // With no items, this gives ["#"] and the loop below does not run, so both maps stay
        // empty.
        sections.add(items.firstOrNull()?.index ?: "#")
        var sectionValue: String?
        for (i in 1..size - 1) {
            val entity = getItem(i)
            sectionValue = if (entity == null) "#" else entity.index
            Logger.d("首字母>>>$sectionValue")
            // A row opens a new section when its index differs from the latest section name. A
            // null index that differs is stored as "#".
            var lastSectionIndex = sections.size - 1
            val lastSection = sections[lastSectionIndex]
            if (!StringUtils.isSameText(lastSection, sectionValue)) {
                if (sectionValue == null)
                    sectionValue = "#"
                sections.add(sectionValue)
                lastSectionIndex++
                sectionToPosition?.put(lastSectionIndex, i)
            }
            // Every position from 1 on is mapped, including those that open a section, so
            // positionToSection holds size - 1 entries.
            positionToSection?.put(i, lastSectionIndex)
        }
        return sections.toTypedArray()
    }

    /**
     * 城市过滤器
     */
    private inner class CityFilter(private val originalList: List<CityDataEntity.CityListBean>) : Filter() {

        /**
         * Android's Filter runs performFiltering on a worker thread and publishResults on the UI
         * thread; both methods synchronize on the filter instance.
         */
        @Synchronized
        override fun performFiltering(prefix: CharSequence?): Filter.FilterResults {
            val result = FilterResults()
            Logger.d("城市列表数量: ${originalList.size}")
            Logger.d("城市 copy size: ${dataCopy.size}")
            // A null or empty prefix returns dataCopy itself, which restores the full list. Any
            // other prefix is matched case-sensitively with String.contains.
            if (prefix != null && prefix.isNotEmpty()) {
                val prefixString = prefix.toString()
                val count = originalList.size
                // When the copy is empty, values stays null and count stays 0, which
                // publishResults turns into an empty list.
                if (count > 0) {
                    val newList = ArrayList<CityDataEntity.CityListBean>()
                    for (i in 0..(count - 1)) {
                        val city = originalList[i]
                        val name = city?.name
                        // A city matches when its name contains the prefix; otherwise it matches
                        // when any pinyin syllable contains it. The break keeps a city from being
                        // added twice. Example: prefix "jing" matches pinyin "bei jing" through
                        // its second syllable.
                        if (name?.contains(prefixString) ?: false) {
                            newList.add(city)
                        } else {
                            // 按空格拆分，去掉末尾的空串
                            val pinyinArray = city.pinyin?.split(" ")?.run {
                                this.indexOfLast { it.isNotEmpty() }.let {
                                    // Example: "bei jing " splits to ["bei","jing",""]. The last
                                    // non-empty piece is at index 1, so take(2) keeps
                                    // ["bei","jing"]. A split with only empty pieces yields an
                                    // empty array.
                                    if (it < 0) arrayOf<String>() else take(it + 1).toTypedArray()
                                }
                            }
                            if (pinyinArray != null) {
                                for (pinyin in pinyinArray) {
                                    if (pinyin.contains(prefixString)) {
                                        newList.add(city)
                                        break
                                    }
                                }
                            }
                        }
                    }
                    result.values = newList
                    result.count = newList.size
                }
            } else {
                result.values = dataCopy
                result.count = dataCopy.size
            }
            Logger.d("过滤到的大小: ${result.count}")
            return result
        }

        @Synchronized
        override fun publishResults(constraint: CharSequence, results: Filter.FilterResults) {
            // Items are cleared and refilled from the results rather than replaced. dataCopy is a
            // separate list, so it stays intact for the next empty-prefix restore.
            items.clear()
            results.values?.run { items.addAll(this as List<CityDataEntity.CityListBean>) }
            Logger.d("城市列表大小 size: ${results.count}")
            // An empty result triggers notifyDataSetInvalidated instead of notifyDataSetChanged.
            if (results.count > 0) {
                this@CityListAdapter.notifyDataSetChanged()
            } else {
                this@CityListAdapter.notifyDataSetInvalidated()
            }
        }
    }
}
