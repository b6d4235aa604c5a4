/*
 * Shared stateless click listener whose onClick does nothing, so one instance serves every view.
 */
package com.valrelio.hh.education.adapter

import android.view.View

object NoOpClickListener : View.OnClickListener{
    override fun onClick(v: View?) {

    }
}
