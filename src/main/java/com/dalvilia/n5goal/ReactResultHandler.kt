/*
 * Handles a possibly null reaction response by always clearing the in-progress flag. On success it
 * logs the message id and hides the current server message; otherwise it logs and stores the
 * server's error.
 */
package com.dalvilia.n5goal

class ReactResultHandler(
    private val model: M5ViewModel,
    private val response: ServerReactResponse?,
    private val messageId: Int
) {
    fun execute() {
        model.reactingToMessage = false
        // A null response or a null ok value counts as failure.
        if (response?.ok == true) {
            model.writeLocalLog("OK [react] net=${model.currentConnectionType} msgId=$messageId")
            model.showServerMessage = false
            model.currentServerMessage = null
        } else {
            model.writeLocalLog("FAIL [react] net=${model.currentConnectionType} server_error=${response?.error ?: "?"}")
            // Falls back to a generic text when the response or its error is null.
            model.reactError = response?.error ?: "Server error"
        }
    }
}
