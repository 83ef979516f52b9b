/*
 * Ends a player-stats fetch by clearing its flag and leaves any stored stats unchanged.
 */
package com.dalvilia.n5goal

class ClearPlayerStatsFetching(
    private val model: M5ViewModel
) {
    fun execute() {
        model.fetchingPlayerStats = false
    }
}
