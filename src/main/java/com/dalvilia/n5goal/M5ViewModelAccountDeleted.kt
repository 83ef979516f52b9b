/*
 * Clears the signed-in flag, so the user counts as signed out.
 */
package com.dalvilia.n5goal

internal fun M5ViewModel.onAccountDeleted() {
    userSignedIn = false
}
