package com.valrelio.hh.education.model.event

import com.renvafen.fragmentation.BaseFragment

/**
 * Asks the main screen's root fragment to start targetFragment over the tabs.
 */
data class StartBrotherEvent(val targetFragment: BaseFragment)
