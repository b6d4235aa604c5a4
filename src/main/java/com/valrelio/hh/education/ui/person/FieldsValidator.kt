/*
 * Combines four text values into one Boolean that is true only when every value is non-empty,
 * where whitespace still counts as content.
 */
package com.valrelio.hh.education.ui.person

import io.reactivex.functions.Function4

object FieldsValidator : Function4<CharSequence, CharSequence, CharSequence, CharSequence, Boolean> {
    @Throws(Exception::class)
    override fun apply(mobile: CharSequence, code: CharSequence, pwd: CharSequence, confirmPwd: CharSequence): Boolean {
        return mobile.isNotEmpty() && code.isNotEmpty() && pwd.isNotEmpty() && confirmPwd.isNotEmpty()
    }
}
