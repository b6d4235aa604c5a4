/*
 * Maps each emitted Long to that value plus one, for use as an RxJava mapping function.
 */
package com.valrelio.hh.education.ui.person

import io.reactivex.functions.Function

internal object CountIncrementer : Function<Long, Long> {
    @Throws(Exception::class)
    override fun apply(increase: Long): Long = increase + 1
}
