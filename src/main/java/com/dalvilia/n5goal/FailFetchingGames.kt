/*
 * Clears the games-fetching flag without touching the games list.
 */
package com.dalvilia.n5goal

fun M5ViewModel.failFetchingGames() {
    fetchingGames = false
}
