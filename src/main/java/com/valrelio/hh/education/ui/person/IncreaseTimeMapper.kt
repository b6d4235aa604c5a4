package com.valrelio.hh.education.ui.person

import io.reactivex.functions.Function

// Turns the zero-based interval tick into the number of elapsed seconds.
class IncreaseTimeMapper private constructor() : Function<Long, Long> {
    /**
     * Tick 0 maps to 1, so with take(60) the last value is 60.
     */
    override fun apply(t: Long): Long {
        return increment(t)
    }
    fun increment(it: Long): Long {
        return it + 1
    }
    companion object {
        val instance = IncreaseTimeMapper()
    }
}
