/*
 * Resumes the waiting coroutine with Unit when Amplify calls this completion action.
 */
package com.dalvilia.n5goal

import com.amplifyframework.core.Action
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class M5ViewModelDeleteAccountAction(private val cont: Continuation<Unit>) : Action {
    override fun call() {
        cont.resume(Unit)
    }
}
