/*
 * Registers for push notifications, then sends the push token to the server, in that order, both
 * through the model.
 */
package com.dalvilia.n5goal

import kotlinx.coroutines.CoroutineScope

internal class M5ViewModelCheckAuthSessionPush(private val model: M5ViewModel) {
    suspend operator fun invoke(scope: CoroutineScope) {
        model.registerForPushNotifications()
        model.sendPushTokenToServer()
    }
}
