/*
 * Shows the exception's message as authError, or "Unknown error" when it is null.
 */
package com.dalvilia.n5goal

internal fun M5ViewModel.onSignUpFailed(e: Exception) {
    authError = e.message ?: "Unknown error"
}
