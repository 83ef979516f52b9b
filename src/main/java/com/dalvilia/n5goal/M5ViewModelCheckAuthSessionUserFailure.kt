/*
 * Amplify failure callback for a current-user lookup that resumes the waiting coroutine with the
 * AuthException, so the suspended caller sees it thrown.
 */
package com.dalvilia.n5goal

import com.amplifyframework.auth.AuthException
import com.amplifyframework.auth.AuthUser
import com.amplifyframework.core.Consumer

import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

internal class M5ViewModelCheckAuthSessionUserFailure(private val cont: Continuation<AuthUser>) :
    Consumer<AuthException> {
    override fun accept(it: AuthException) {
        cont.resumeWithException(it)
    }
}
