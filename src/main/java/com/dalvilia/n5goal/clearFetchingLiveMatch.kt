/*
 * Marks the live-match fetch finished without changing any stored match.
 */
package com.dalvilia.n5goal

internal fun clearFetchingLiveMatch(model: M5ViewModel) {
    model.fetchingLiveMatch = false
}
