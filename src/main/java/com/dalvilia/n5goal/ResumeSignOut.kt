/*
 * Delegates entirely to signOut, adding no state changes of its own.
 */
package com.dalvilia.n5goal

suspend fun M5ViewModel.resumeSignOut() {
    signOut()
}
