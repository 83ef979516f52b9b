/*
 * Calls performPing every 15 seconds until the given scope stops being active. The first ping
 * comes only after the first 15-second wait.
 */
package com.dalvilia.n5goal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun M5ViewModel.pingWhileActive(scope: CoroutineScope) {
    while (scope.isActive) {
        delay(15_000)
        performPing()
    }
}
