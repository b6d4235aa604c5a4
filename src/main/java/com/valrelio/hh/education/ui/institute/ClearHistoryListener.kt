/*
 * A single shared click listener that, when clicked, empties the search history stored in the user
 * preferences, if an instance exists.
 */
package com.valrelio.hh.education.ui.institute

import android.view.View
import com.valrelio.hh.education.UserPrefs

internal class ClearHistoryListener private constructor() : View.OnClickListener {
	override fun onClick(v: View?) {
		val prefs = UserPrefs.getInstance()
		prefs?.clearSearchHistory()
	}

	companion object {

		val INSTANCE = ClearHistoryListener()
	}
}
