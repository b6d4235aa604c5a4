/*
 * Pairs an Int image value with an optional title for one menu entry.
 */
package com.valrelio.hh.education.model

data class AdviserMenuEntity(val image: Int, val title: String?)
