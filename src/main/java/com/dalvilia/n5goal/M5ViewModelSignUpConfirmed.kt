/*
 * Ends confirmation, uses authError as a success prompt and keeps the email.
 */
package com.dalvilia.n5goal

internal fun M5ViewModel.onSignUpConfirmed(email: String) {
    isConfirming = false
    authError = "Success! Please sign in."
    userEmail = email
    sendRemoteLog("createaccount", "")
}
