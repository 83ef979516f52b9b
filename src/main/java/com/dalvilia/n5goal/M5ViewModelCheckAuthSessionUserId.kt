/*
 * Copies the Amplify user's userId into model.userId when invoked; the scope parameter is ignored.
 */
package com.dalvilia.n5goal

import com.amplifyframework.auth.AuthUser

import kotlinx.coroutines.CoroutineScope

internal class M5ViewModelCheckAuthSessionUserId(
    private val model: M5ViewModel,
    private val user: AuthUser
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        model.userId = user.userId
    }
}
