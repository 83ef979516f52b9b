/*
 * Resets the signed-in flag to false and clears both the stored email and user id.
 */
package com.dalvilia.n5goal

suspend fun M5ViewModel.clearSignedInState() {
    userSignedIn = false
    userEmail = ""
    userId = ""
}
