/*
 * Reports a successful reset-password request through the view model's authError text, but only
 * when the next step is confirming with a code.
 */
package com.dalvilia.n5goal

import com.amplifyframework.auth.result.AuthResetPasswordResult
import com.amplifyframework.auth.result.step.AuthResetPasswordStep

internal fun M5ViewModel.resetPasswordCodeSent(
    result: AuthResetPasswordResult,
    email: String
) {
    val step = result.nextStep.resetPasswordStep

    when (step) {
        AuthResetPasswordStep.CONFIRM_RESET_PASSWORD_WITH_CODE -> {
            authError = "Code sent to $email"
        }
        else -> Unit
    }
}
