/*
 * Resumes a suspended coroutine with the AuthSignUpResult from an Amplify success callback, so
 * callback-based sign-up confirmation can be awaited.
 */
package com.dalvilia.n5goal

import com.amplifyframework.auth.result.AuthSignUpResult
import com.amplifyframework.core.Consumer
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class M5ViewModelConfirmSignUpResultConsumer(private val cont: Continuation<AuthSignUpResult>) : Consumer<AuthSignUpResult> {
    override fun accept(it: AuthSignUpResult) {
        cont.resume(it)
    }
}
