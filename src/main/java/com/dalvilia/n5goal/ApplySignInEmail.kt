/*
 * Stores the given email as userEmail on the view model, changing no other state.
 */
package com.dalvilia.n5goal

suspend fun M5ViewModel.applySignInEmail(email: String) {
    userEmail = email
}
