package com.dalvilia.n5goal

internal fun M5ViewModel.onSignUpConfirmed(email: String) {
    // Ends confirming state; the success text goes through the auth error slot.
    setConfirming(false)
    setAuthError("Success! Please sign in.")
    setUserEmail(email)
    sendRemoteLog("createaccount", "")
}
