/*
 * Ends a reaction request whose response could not be parsed and records a fixed error text.
 */
package com.dalvilia.n5goal

class ReactParseFailure(
    private val model: M5ViewModel
) {
    fun execute() {
        model.reactingToMessage = false
        model.reactError = "Failed to parse response"
    }
}
