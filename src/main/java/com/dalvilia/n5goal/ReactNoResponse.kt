/*
 * Ends a reaction request that received no response and records a fixed error text.
 */
package com.dalvilia.n5goal

class ReactNoResponse(
    private val model: M5ViewModel
) {
    fun execute() {
        model.reactingToMessage = false
        model.reactError = "No response from server"
    }
}
