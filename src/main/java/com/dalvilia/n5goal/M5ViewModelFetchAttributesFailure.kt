/*
 * Turns an Amplify auth failure callback into an exception thrown in the coroutine suspended on
 * cont.
 */
package com.dalvilia.n5goal

import com.amplifyframework.auth.AuthException
import com.amplifyframework.auth.AuthUserAttribute
import com.amplifyframework.core.Consumer
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

internal class M5ViewModelFetchAttributesFailure(private val cont: Continuation<List<AuthUserAttribute>>) :
    Consumer<AuthException> {
    /**
     * The waiting caller sees e thrown where it awaited the attribute list.
     */
    override fun accept(e: AuthException) =
        cont.resumeWithException(e)
}
