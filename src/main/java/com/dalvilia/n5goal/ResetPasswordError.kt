/*
 * Puts a failed reset-password call's exception message, or a fallback text, into authError.
 */
package com.dalvilia.n5goal

internal fun M5ViewModel.resetPasswordError(e: Exception) {
    authError = e.message ?: "Unknown error"
}
