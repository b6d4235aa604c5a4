package com.valrelio.hh.education.model

data class HttpResult<T>(val msg: String?, val code: String?,
                         var data: T, var isCache: Boolean) {
    /**
     * Success only when code is exactly "0"; a null code counts as failure.
     */
    val isSuccess: Boolean
        get() = "0" == code
}
