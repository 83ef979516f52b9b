package com.dalvilia.n5goal

/**
 * The auth error slot also carries this success message to the user.
 */
internal fun M5ViewModel.onResetPasswordConfirmed() {
    setAuthError("Password changed.")
}
