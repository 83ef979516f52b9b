package com.dalvilia.n5goal

private fun M5ViewModel.resetPasswordError(e: Exception) {
    // Falls back to a fixed text when the exception carries no message.
    setAuthError(e.message ?: "Unknown error")
}
