/*
 * Adapts Amplify's success callback to a coroutine, so the reset-password result becomes the
 * suspended call's return value.
 */
package com.dalvilia.n5goal

import com.amplifyframework.auth.result.AuthResetPasswordResult
import com.amplifyframework.core.Consumer
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class ResetPasswordSuccessConsumer(
    private val cont: Continuation<AuthResetPasswordResult>
) : Consumer<AuthResetPasswordResult> {
    override fun accept(it: AuthResetPasswordResult) {
        cont.resume(it)
    }
}
