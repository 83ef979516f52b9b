/*
 * Keeps model.currentConnectionType in step with connectivity changes, posting each update through
 * model.mainHandler instead of writing it from the callback's thread.
 */
package com.dalvilia.n5goal

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

class NetworkMonitorCallback(
    private val model: M5ViewModel,
    private val manager: ConnectivityManager,
) : ConnectivityManager.NetworkCallback() {
    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        model.mainHandler.post {
            model.currentConnectionType = M5ViewModel.typeFrom(networkCapabilities)
        }
    }

    /**
     * The lost network need not be the active one, so the type is recomputed from activeNetwork;
     * when no network is left, typeFrom gets null.
     */
    override fun onLost(network: Network) {
        model.mainHandler.post {
            val active = manager.activeNetwork
            model.currentConnectionType = M5ViewModel.typeFrom(active?.let(manager::getNetworkCapabilities))
        }
    }
}
