/*
 * Completes a suspended sign-in by resuming its continuation, so the awaiting coroutine gets the
 * AuthSignInResult as its value.
 */
package com.dalvilia.n5goal

import com.amplifyframework.auth.result.AuthSignInResult
import com.amplifyframework.core.Consumer

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class SignInSuccessConsumer(
    private val cont: Continuation<AuthSignInResult>
) : Consumer<AuthSignInResult> {
    override fun accept(result: AuthSignInResult) {
        cont.resume(result)
    }
}
