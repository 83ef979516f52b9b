/*
 * Stores the exception's message as authError, or a fixed fallback text when the message is null.
 */
package com.dalvilia.n5goal

suspend fun M5ViewModel.reportSignInError(e: Exception) {
    authError = e.message ?: "Unknown error"
}
