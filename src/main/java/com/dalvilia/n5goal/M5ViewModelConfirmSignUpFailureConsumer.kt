/*
 * Bridges an Amplify failure callback to a suspended coroutine, so the awaiting sign-up
 * confirmation throws the AuthException where it suspended.
 */
package com.dalvilia.n5goal

import com.amplifyframework.auth.AuthException
import com.amplifyframework.auth.result.AuthSignUpResult
import com.amplifyframework.core.Consumer
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

internal class M5ViewModelConfirmSignUpFailureConsumer(private val cont: Continuation<AuthSignUpResult>) : Consumer<AuthException> {
    override fun accept(it: AuthException) {
        cont.resumeWithException(it)
    }
}
