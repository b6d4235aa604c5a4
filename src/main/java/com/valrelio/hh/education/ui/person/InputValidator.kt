package com.valrelio.hh.education.ui.person

import io.reactivex.functions.BiFunction

// Submit is allowed only when both the phone number and the code are filled in.
class InputValidator : BiFunction<CharSequence, CharSequence, Boolean> {
    override fun apply(t1: CharSequence, t2: CharSequence): Boolean {
        return isInputValid(t1, t2)
    }

    /**
     * Only emptiness is checked. Text is not trimmed, so a single space counts as filled.
     */
    fun isInputValid(phone: CharSequence, code: CharSequence): Boolean {
        return phone.isNotEmpty() && code.isNotEmpty()
    }

    companion object {
        val instance = InputValidator()
    }
}
