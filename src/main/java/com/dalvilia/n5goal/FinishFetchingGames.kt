/*
 * Clears only the games-fetching flag; publishGames also stores the games.
 */
package com.dalvilia.n5goal

fun M5ViewModel.finishFetchingGames() {
    fetchingGames = false
}
