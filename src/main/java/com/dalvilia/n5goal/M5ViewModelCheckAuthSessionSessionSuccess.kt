/*
 * Amplify success callback that resumes the suspended coroutine with the fetched AuthSession; a
 * continuation can be resumed only once.
 */
package com.dalvilia.n5goal

import com.amplifyframework.auth.AuthSession
import com.amplifyframework.core.Consumer

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class M5ViewModelCheckAuthSessionSessionSuccess(private val cont: Continuation<AuthSession>) :
    Consumer<AuthSession> {
    override fun accept(it: AuthSession) {
        cont.resume(it)
    }
}
