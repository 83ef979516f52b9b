/*
 * Sends a "signin" entry through sendRemoteLog and returns whatever that call returns.
 */
package com.dalvilia.n5goal

suspend fun M5ViewModel.sendSignInLog() = sendRemoteLog("signin", "")
