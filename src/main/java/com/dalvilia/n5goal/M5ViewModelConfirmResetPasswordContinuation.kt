/*
 * Saves the resume value, then calls model.confirmResetPassword with three null arguments and
 * returns whatever that call returns.
 */
package com.dalvilia.n5goal

internal class M5ViewModelConfirmResetPasswordContinuation(private val model: M5ViewModel) {
    var result: Any? = null

    suspend fun invokeSuspend(result: Any?): Any? {
        this.result = result
        return model.confirmResetPassword(null, null, null)
    }
}
