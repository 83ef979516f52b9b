/*
 * Copies the session's signed-in flag into model.userSignedIn when invoked; the scope argument is
 * not used.
 */
package com.dalvilia.n5goal

import com.amplifyframework.auth.AuthSession

import kotlinx.coroutines.CoroutineScope

internal class M5ViewModelCheckAuthSessionSignedIn(
    private val model: M5ViewModel,
    private val session: AuthSession
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        model.userSignedIn = session.isSignedIn
    }
}
