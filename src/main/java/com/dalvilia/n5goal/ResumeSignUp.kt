/*
 * Calls signUp with both arguments null and adds no work of its own.
 */
package com.dalvilia.n5goal

suspend fun M5ViewModel.resumeSignUp() {
    signUp(null, null)
}
