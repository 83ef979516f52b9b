/*
 * Turns a failed Amplify sign-up callback into an exception thrown at the point where the awaiting
 * coroutine is suspended.
 */
package com.dalvilia.n5goal

import com.amplifyframework.auth.AuthException
import com.amplifyframework.auth.result.AuthSignUpResult
import com.amplifyframework.core.Consumer

import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

internal class SignUpFailureConsumer(
    private val cont: Continuation<AuthSignUpResult>
) : Consumer<AuthException> {
    /**
     * A continuation may be resumed only once, so only one of this consumer and its success
     * partner may fire per call.
     */
    override fun accept(error: AuthException) {
        cont.resumeWithException(error)
    }
}
