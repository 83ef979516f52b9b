/*
 * Resumes by calling model.signIn with both arguments passed as null.
 */
package com.dalvilia.n5goal

class SignInResume(private val model: M5ViewModel) {
    suspend fun resume() {
        model.signIn(null, null)
    }
}
