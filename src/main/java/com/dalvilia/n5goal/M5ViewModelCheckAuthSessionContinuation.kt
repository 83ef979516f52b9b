/*
 * Stores the value it is resumed with, then calls model.checkAuthSession(false) and returns that
 * call's result.
 */
package com.dalvilia.n5goal

internal class M5ViewModelCheckAuthSessionContinuation(private val model: M5ViewModel) {
    var result: Any? = null

    suspend fun invokeSuspend(result: Any?): Any? {
        this.result = result
        return model.checkAuthSession(false)
    }
}
