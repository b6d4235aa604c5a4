package com.valrelio.hh.education.model

data class HttpResult<T>(val msg: String?, val code: String?,
                         var data: T, var isCache: Boolean) {
    /** For results without data (`HttpResult<Any>("success", "0", null, false)`); data stays null. */
    @Suppress("UNCHECKED_CAST")
    constructor(msg: String?, code: String?, data: Nothing?, isCache: Boolean) : this(msg, code, data as T, isCache)

    /**
     * Success only when code is exactly "0"; a null code counts as failure.
     */
    val isSuccess: Boolean
        get() = "0" == code
}
