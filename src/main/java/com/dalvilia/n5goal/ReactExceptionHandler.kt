/*
 * Ends a reaction request after an exception and stores the exception's message, which may be
 * null, as the error.
 */
package com.dalvilia.n5goal

class ReactExceptionHandler(
    private val model: M5ViewModel,
    private val e: Exception
) {
    fun execute() {
        model.reactingToMessage = false
        model.reactError = e.message
    }
}
