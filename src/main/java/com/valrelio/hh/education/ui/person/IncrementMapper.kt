/*
 * Maps each Long to that value plus one, for RxJava map operators.
 */
package com.valrelio.hh.education.ui.person

import io.reactivex.functions.Function

internal object IncrementMapper : Function<Long, Long> {
    override fun apply(value: Long): Long {
        return value + 1
    }
}
