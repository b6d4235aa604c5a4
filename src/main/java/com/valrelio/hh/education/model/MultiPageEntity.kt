/*
 * Wraps one page of a paged list as Gson maps it, keeping the current page private and exposing
 * only the next page to request.
 */
package com.valrelio.hh.education.model

import com.google.gson.annotations.SerializedName

data class MultiPageEntity<E>(@SerializedName("currPage")
                              private val currentPage: Int,
                              val pageSize: Int,
                              val totalCount: Long,
                              val totalPage: Int,
                              var list: List<E>?,
                              var isCache: Boolean) {

    /**
     * Computed on each read, so a currPage of 1 gives 2.
     */
    val loadMorePage: Int get() {
        return this.currentPage + 1
    }

}
