/*
 * Sets loadingSettings, which applyRemoteSettings clears, and logs the outgoing request.
 */
package com.dalvilia.n5goal

internal fun M5ViewModel.onFetchingSettings() {
    loadingSettings = true
    writeLocalLog("SEND [config] fetching remote settings...")
}
