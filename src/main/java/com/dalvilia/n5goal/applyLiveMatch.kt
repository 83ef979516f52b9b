/*
 * Stores a found live match and ends the live-match fetching state.
 */
package com.dalvilia.n5goal

internal fun applyLiveMatch(model: M5ViewModel, found: MLSMatchData) {
    model.liveMatch = found
    model.fetchingLiveMatch = false
}
