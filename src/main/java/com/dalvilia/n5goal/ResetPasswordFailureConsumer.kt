/*
 * Adapts Amplify's error callback to a coroutine, so an AuthException is thrown at the suspended
 * caller.
 */
package com.dalvilia.n5goal

import com.amplifyframework.auth.AuthException
import com.amplifyframework.auth.result.AuthResetPasswordResult
import com.amplifyframework.core.Consumer
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

internal class ResetPasswordFailureConsumer(
    private val cont: Continuation<AuthResetPasswordResult>
) : Consumer<AuthException> {
    override fun accept(it: AuthException) {
        // Shares the continuation with the success consumer, and only one of them may resume it.
        cont.resumeWithException(it)
    }
}
