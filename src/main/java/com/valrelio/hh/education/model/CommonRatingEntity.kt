/*
 * Wraps one mutable Boolean, isFull, that callers may change in place.
 */
package com.valrelio.hh.education.model

data class CommonRatingEntity(var isFull: Boolean)
