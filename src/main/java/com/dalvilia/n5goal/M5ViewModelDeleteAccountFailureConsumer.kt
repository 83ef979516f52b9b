/*
 * Passes an Amplify AuthException to the waiting Continuation<Unit> through resumeWithException,
 * so the suspended delete call throws it.
 */
package com.dalvilia.n5goal

import com.amplifyframework.auth.AuthException
import com.amplifyframework.core.Consumer
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

internal class M5ViewModelDeleteAccountFailureConsumer(private val cont: Continuation<Unit>) : Consumer<AuthException> {
    override fun accept(it: AuthException) {
        cont.resumeWithException(it)
    }
}
