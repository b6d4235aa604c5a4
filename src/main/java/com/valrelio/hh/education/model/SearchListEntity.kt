/*
 * Holds one optional institute entry and one optional adviser entry.
 */
package com.valrelio.hh.education.model

data class SearchListEntity(
        // 企构
        val agency: InstituteListEntity?,
        // 智囊
        val adviser: AdviserListEntity?)
