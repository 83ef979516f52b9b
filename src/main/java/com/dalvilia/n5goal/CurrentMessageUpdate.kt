/*
 * Shows a server message only while it still awaits a reaction, vibrating once per message id, and
 * hides it otherwise.
 */
package com.dalvilia.n5goal

fun M5ViewModel.updateCurrentMessage(response: ServerMessageResponse?) {
    val msg = response?.message
    if (msg != null && msg.my_reaction == null) {
        writeLocalLog("OK [messages] id=${msg.id} text=${msg.text.orEmpty().take(80)} reaction=pending")
        // Vibrate only once per message id
        if (lastVibratedMessageId != msg.id) {
            lastVibratedMessageId = msg.id
            vibrateForMessage()
        }
        currentServerMessage = msg
        showServerMessage = true
    } else {
        if (showServerMessage) {
            showServerMessage = false
            currentServerMessage = null
        }
        // Clearing the id lets the same message vibrate again if it comes back unreacted.
        lastVibratedMessageId = null
    }
}
