/*
 * Success callback for confirming a password reset. Action passes no value, so the coroutine
 * resumes with Unit; the helper puts a success message in authError.
 */
package com.dalvilia.n5goal

import com.amplifyframework.core.Action

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class M5ViewModelConfirmResetPasswordSuccess(private val cont: Continuation<Unit>) :
    Action {
    override fun call() {
        cont.resume(Unit)
    }
}

internal fun M5ViewModel.onResetPasswordConfirmed() {
    authError = "Password changed."
}
