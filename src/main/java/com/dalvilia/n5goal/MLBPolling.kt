/*
 * Polls the MLB speeds endpoint on Dispatchers.IO, picks the game that involves the user's teams
 * and applies it to the view model on the main thread; it also loads one MLB player card on
 * request. pickUserGame scores each game by how many of its sides match team1Name or team2Name
 * through teamNamesMatch. Requests and parsing stay off the main thread, and every view-model
 * field write goes through withContext(Dispatchers.Main).
 */
package com.dalvilia.n5goal

import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** True when one name contains the other, ignoring case; blank names never match. */
internal fun teamNamesMatch(a: String?, b: String?): Boolean {
    val x = a?.trim()?.lowercase(Locale.ROOT).orEmpty()
    val y = b?.trim()?.lowercase(Locale.ROOT).orEmpty()
    // Containment works in either direction: " Yankees" and "New York Yankees" become "yankees"
    // and "new york yankees", the second contains the first, so they match. Null or blank input
    // becomes "", which never matches.
    return x.isNotEmpty() && y.isNotEmpty() && (x.contains(y) || y.contains(x))
}

/** The game (or match) of the user's two teams: both teams matching first, then either one. [teams] gives each team's names. */
internal fun <T> M5ViewModel.pickUserGame(games: List<T>, teams: (T) -> List<List<String?>>): T? {
    fun hits(g: T) = teams(g).count { names -> names.any { teamNamesMatch(it, team1Name) || teamNamesMatch(it, team2Name) } }
    // A game where both sides match wins over one where only one side does, wherever it sits in
    // the list. An empty list, or no match at all, gives null.
    return games.firstOrNull { hits(it) >= 2 } ?: games.firstOrNull { hits(it) >= 1 }
}

/** Polls mlb/speeds every 10 s for the user's game, unless that job already runs. */
fun startMLBSpeedsPolling(vm: M5ViewModel) {
    // A finished or cancelled job is replaced; a running one is kept.
    if (vm.mlbJob?.isActive == true) return
    vm.mlbJob = vm.viewModelScope.launch(Dispatchers.IO) { vm.poll(10_000) { fetchMLBSpeeds(vm) } }
}

private suspend fun fetchMLBSpeeds(vm: M5ViewModel) {
    if (vm.apiBaseUrl.isBlank()) return
    withContext(Dispatchers.Main) { vm.fetchingMLB = true }
    try {
        val body = vm.getBody(vm.mainUrl("mlb/speeds")) ?: return withContext(Dispatchers.Main) { clearFetchingMLB(vm) }
        val games = vm.gson.fromJson(body, MLBSpeedsResponse::class.java)?.games
            ?: return withContext(Dispatchers.Main) { finishFetchMLBSpeedsBody(vm) }
        val game = vm.pickUserGame(games) { listOf(listOf(it.away?.name), listOf(it.home?.name)) }
        withContext(Dispatchers.Main) {
            applyMlbGame(game, vm)
            // The live path runs when a live block is present or when the status reads Live in any
            // letter case.
            if (game != null && (game.live != null || game.status.equals("Live", ignoreCase = true))) applyLiveMLBGame(vm, game)
        }
    } catch (e: Exception) {
        vm.writeLocalLog("FAIL [mlb] speeds error=${e.message}")
        withContext(Dispatchers.Main) { finishFetchMLBSpeeds(vm) }
    }
}

/** Loads one player's card (mlb/player/{id}) into selectedPlayerStats. */
fun M5ViewModel.fetchPlayerStats(id: Int) {
    selectedPlayerStats = null
    fetchingPlayerStats = true
    viewModelScope.launch(Dispatchers.IO) {
        try {
            val body = getBody(mainUrl("mlb/player/$id"))
                ?: return@launch withContext(Dispatchers.Main) { ClearPlayerStatsFetching(this@fetchPlayerStats).execute() }
            val response = gson.fromJson(body, MLBPlayerStatsResponse::class.java)
            withContext(Dispatchers.Main) { ApplyPlayerStats(this@fetchPlayerStats, response).execute() }
        } catch (e: Exception) {
            writeLocalLog("FAIL [mlb] player $id error=${e.message}")
            withContext(Dispatchers.Main) { finishFetchPlayerStats(this@fetchPlayerStats) }
        }
    }
}
