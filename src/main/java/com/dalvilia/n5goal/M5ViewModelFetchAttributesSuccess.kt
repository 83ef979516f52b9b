/*
 * Turns an Amplify auth success callback into the value returned to the coroutine suspended on
 * cont.
 */
package com.dalvilia.n5goal

import com.amplifyframework.auth.AuthUserAttribute
import com.amplifyframework.core.Consumer
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class M5ViewModelFetchAttributesSuccess(private val cont: Continuation<List<AuthUserAttribute>>) :
    Consumer<List<AuthUserAttribute>> {
    /**
     * The list becomes the awaited call's result.
     */
    override fun accept(attrs: List<AuthUserAttribute>) =
        cont.resume(attrs)
}
