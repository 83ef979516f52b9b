/*
 * Resumes a suspended sign-out with Unit once Amplify reports success. The AuthSignOutResult is
 * discarded, so callers learn only that the call completed.
 */
package com.dalvilia.n5goal

import com.amplifyframework.auth.result.AuthSignOutResult
import com.amplifyframework.core.Consumer

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class SignOutSuccessConsumer(
    private val cont: Continuation<Unit>
) : Consumer<AuthSignOutResult> {
    override fun accept(result: AuthSignOutResult) {
        cont.resume(Unit)
    }
}
