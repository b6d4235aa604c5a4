/*
 * Shows institute rows by name and address under a header whose "重新定位" button asks, through RxBus,
 * for a new location fix. The relocatable flag stops repeated taps from posting again until
 * resetLocationText is called.
 */
package com.valrelio.hh.education.adapter

import android.content.Context
import android.view.View
import android.widget.TextView
import com.valrelio.hh.education.R
import com.valrelio.hh.education.base.RxBus
import com.valrelio.hh.education.model.InstituteListEntity
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.base.ViewHolder
import java.util.ArrayList

open class RelocateAdapter(context: Context,
                           data: ArrayList<InstituteListEntity>,
                           layoutRes: Int) : CommonAdapter<InstituteListEntity>(context, data, layoutRes) {

  private var relocateView: TextView? = null
  /**
   * Turns false after a request is posted and goes back to true only in resetLocationText.
   */
  private var relocatable = true

  /**
   * Must be called once a location attempt ends, whether it succeeds or fails. Otherwise the
   * button stays on "定位中..." and ignores taps.
   */
  fun resetLocationText() {
    relocateView?.text = "重新定位"
    relocatable = true
  }

  fun bindHeader(headerView: View) {
    relocateView = headerView.findViewById<TextView>(R.id.tv_again_location)
    relocateView?.text = "重新定位"
    relocateView?.setOnClickListener {
      if (relocatable) {
        relocateView?.text = "定位中..."
        // Whoever subscribes to "again_location" on the RxBus performs the actual location
        // request.
        RxBus.getInstance().post("again_location")
        relocatable = false
      }
    }
  }

  override fun convert(viewHolder: ViewHolder, item: InstituteListEntity, i: Int) {
    viewHolder.setText(R.id.tv_institute_name, item.agencyName)
    viewHolder.setText(R.id.tv_institute_address, item.address)
  }
}
