/*
 * Stores the response's player, or null when the response is null, and then clears the
 * player-stats fetching flag.
 */
package com.dalvilia.n5goal

class ApplyPlayerStats(
    private val model: M5ViewModel,
    private val response: MLBPlayerStatsResponse?
) {
    fun execute() {
        model.selectedPlayerStats = response?.player
        model.fetchingPlayerStats = false
    }
}
