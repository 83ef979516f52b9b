/*
 * Forwards to the view model's remote settings fetch and suspends until it returns.
 */
package com.dalvilia.n5goal.ui.screens

import com.dalvilia.n5goal.M5ViewModel

suspend fun fetchRemoteSettingsTask(vm: M5ViewModel) {
    vm.fetchRemoteSettings()
}
