/*
 * Handles a click by posting a StartBrotherEvent that carries a new ContactPickFragment, built
 * from an empty Bundle, to the shared RxBus, and it ignores the clicked view.
 */
package com.valrelio.hh.education.ui.home

import android.os.Bundle
import android.view.View
import com.valrelio.hh.education.base.RxBus
import com.valrelio.hh.education.model.event.StartBrotherEvent
import com.valrelio.hh.education.ui.chat.ContactPickFragment

/**
 * 通讯录
 */
internal class ContactPickClickListener : View.OnClickListener {

    override fun onClick(v: View?) {
        val args = Bundle()
        RxBus.getInstance().post(StartBrotherEvent(ContactPickFragment.newInstance(args)))
    }

}
