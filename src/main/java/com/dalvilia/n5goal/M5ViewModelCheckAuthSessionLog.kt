/*
 * Sends one remote log entry tagged openapp with an empty message; the scope argument goes unused.
 */
package com.dalvilia.n5goal

import kotlinx.coroutines.CoroutineScope

internal class M5ViewModelCheckAuthSessionLog(private val model: M5ViewModel) {
    suspend operator fun invoke(scope: CoroutineScope) {
        model.sendRemoteLog("openapp", "")
    }
}
