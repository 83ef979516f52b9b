/*
 * Delegates wholly to checkAuthSession, always passing false.
 */
package com.dalvilia.n5goal

suspend fun M5ViewModel.checkSessionAfterSignUp() {
    checkAuthSession(false)
}
