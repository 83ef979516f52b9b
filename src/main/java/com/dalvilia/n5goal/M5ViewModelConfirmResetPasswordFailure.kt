/*
 * Failure callback for confirming a password reset that resumes the coroutine with the
 * AuthException, plus a helper that copies an exception's message into authError.
 */
package com.dalvilia.n5goal

import com.amplifyframework.auth.AuthException
import com.amplifyframework.core.Consumer

import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

internal class M5ViewModelConfirmResetPasswordFailure(private val cont: Continuation<Unit>) :
    Consumer<AuthException> {
    override fun accept(it: AuthException) {
        cont.resumeWithException(it)
    }
}

internal fun M5ViewModel.onResetPasswordFailed(e: Exception) {
    // A null message falls back to "Unknown error".
    authError = e.message ?: "Unknown error"
}
