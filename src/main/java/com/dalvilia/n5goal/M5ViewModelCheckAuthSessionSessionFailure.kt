/*
 * Amplify failure callback for an auth session fetch. It resumes the suspended coroutine by
 * throwing the AuthException at its suspension point; resuming one continuation twice throws.
 */
package com.dalvilia.n5goal

import com.amplifyframework.auth.AuthException
import com.amplifyframework.auth.AuthSession
import com.amplifyframework.core.Consumer

import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

internal class M5ViewModelCheckAuthSessionSessionFailure(private val cont: Continuation<AuthSession>) :
    Consumer<AuthException> {
    override fun accept(it: AuthException) {
        cont.resumeWithException(it)
    }
}
