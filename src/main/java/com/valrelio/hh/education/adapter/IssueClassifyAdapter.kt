/*
 * Shows each issue category's title and displays its check mark only while the item is marked
 * selected. Selection is read from the item, so changing it means updating the item and refreshing
 * the row.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import com.valrelio.hh.education.R
import com.valrelio.hh.education.model.IssueClassifyEntity
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.base.ViewHolder
import java.util.ArrayList

class IssueClassifyAdapter(context: Context,
                           data: ArrayList<IssueClassifyEntity>,
                           layoutRes: Int) : CommonAdapter<IssueClassifyEntity>(context, data, layoutRes) {

  override fun convert(viewHolder: ViewHolder, item: IssueClassifyEntity, i: Int) {
    viewHolder.setText(R.id.tv_classify_title, item.title)
    // Whether the check is hidden or removed from layout depends on the ViewHolder's setVisible.
    viewHolder.setVisible(R.id.iv_check, item.isSelected)
  }
}
