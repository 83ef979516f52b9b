/*
 * Amplify success callback for a current-user lookup that resumes the waiting coroutine with the
 * AuthUser it receives.
 */
package com.dalvilia.n5goal

import com.amplifyframework.auth.AuthUser
import com.amplifyframework.core.Consumer

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class M5ViewModelCheckAuthSessionUserSuccess(private val cont: Continuation<AuthUser>) :
    Consumer<AuthUser> {
    override fun accept(user: AuthUser) {
        cont.resume(user)
    }
}
