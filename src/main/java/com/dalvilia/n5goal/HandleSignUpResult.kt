/*
 * Updates view-model state from the step a sign-up result reports next. The confirmation step
 * marks the user as confirming. DONE marks them signed in, sends a createaccount log and starts a
 * session check. Any other step changes nothing.
 */
package com.dalvilia.n5goal

import androidx.lifecycle.viewModelScope

import com.amplifyframework.auth.result.AuthSignUpResult
import com.amplifyframework.auth.result.step.AuthSignUpStep

import kotlinx.coroutines.launch

suspend fun M5ViewModel.handleSignUpResult(result: AuthSignUpResult, email: String) {
    when (result.nextStep.signUpStep) {
        AuthSignUpStep.CONFIRM_SIGN_UP_STEP -> {
            isConfirming = true
            userEmail = email
        }
        AuthSignUpStep.DONE -> {
            isConfirming = false
            userSignedIn = true
            userEmail = email
            sendRemoteLog("createaccount", "")
            // This is launched in viewModelScope rather than awaited, so this function returns
            // before the session check finishes.
            viewModelScope.launch { checkAuthSession(false) }
        }
        else -> { /* no-op */ }
    }
}
