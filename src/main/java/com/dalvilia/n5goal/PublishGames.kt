/*
 * Replaces the games list, then clears the games-fetching flag in one call.
 */
package com.dalvilia.n5goal

fun M5ViewModel.publishGames(newGames: List<GameModel>) {
    games = newGames
    fetchingGames = false
}
