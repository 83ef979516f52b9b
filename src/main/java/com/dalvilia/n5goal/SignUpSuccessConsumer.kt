/*
 * Completes a suspended sign-up by resuming its continuation, so the awaiting coroutine gets the
 * AuthSignUpResult as its value.
 */
package com.dalvilia.n5goal

import com.amplifyframework.auth.result.AuthSignUpResult
import com.amplifyframework.core.Consumer

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class SignUpSuccessConsumer(
    private val cont: Continuation<AuthSignUpResult>
) : Consumer<AuthSignUpResult> {
    override fun accept(result: AuthSignUpResult) {
        cont.resume(result)
    }
}
