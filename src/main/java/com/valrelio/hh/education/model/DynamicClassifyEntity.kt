/*
 * Pairs a category name with a selection flag, the one property here that can change after
 * creation.
 */
package com.valrelio.hh.education.model

data class DynamicClassifyEntity(
        val name: String?,
        var isSelected: Boolean
)
