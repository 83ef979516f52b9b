/*
 * Polls the MLS matches endpoint every 10 s on Dispatchers.IO, picks the user's match and applies
 * it on the main thread, and loads one MLS player card on request. fetchingMLS and
 * fetchingLiveMatch are raised together. Every exit except a live match calls
 * clearFetchingLiveMatch, and that case is left to applyLiveMatch.
 */
package com.dalvilia.n5goal

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Polls mls/matches every 10 s for the user's match, unless that job already runs. */
fun M5ViewModel.startMLSPolling() {
    if (mlsJob?.isActive == true) return
    mlsJob = viewModelScope.launch(Dispatchers.IO) { poll(10_000) { fetchMLSMatch() } }
}

private suspend fun M5ViewModel.fetchMLSMatch() {
    if (apiBaseUrl.isBlank()) return
    // Inside the withContext blocks, this is the coroutine scope, so the helpers get the view
    // model through vm.
    val vm = this
    withContext(Dispatchers.Main) { fetchingMLS = true; fetchingLiveMatch = true }
    try {
        val body = getBody(mainUrl("mls/matches"))
            ?: return withContext(Dispatchers.Main) { finishFetchMLSMatchBody(vm); clearFetchingLiveMatch(vm) }
        // orEmpty turns a null parse into an empty list, which then ends in the no-match branch
        // below.
        val matches = gson.fromJson(body, MLSMatchesResponse::class.java)?.matches.orEmpty()
        // Each side offers both its full name and its short name, so either one may match a user
        // team.
        val match = pickUserGame(matches) { m -> listOf(m.away, m.home).map { listOf(it?.name, it?.short) } }
        withContext(Dispatchers.Main) {
            if (match == null) {
                finishFetchMLSMatchCopy(vm)
                clearFetchingLiveMatch(vm)
                return@withContext
            }
            applyFetchedMLSMatch(vm, match)
            // Only the state "in" counts as live; any other state clears the live-fetch flag.
            if (match.state == "in") applyLiveMatch(vm, match) else clearFetchingLiveMatch(vm)
        }
    } catch (e: Exception) {
        writeLocalLog("FAIL [mls] matches error=${e.message}")
        withContext(Dispatchers.Main) { finishFetchMLSMatch(vm); clearFetchingLiveMatch(vm) }
    }
}

/** Loads one player's card (mls/player/{id}) into selectedMLSPlayer and its stats. */
fun M5ViewModel.fetchMLSPlayer(id: Int) {
    val vm = this
    selectedMLSPlayer = null
    selectedMLSPlayerStats = null
    fetchingMLSPlayer = true
    viewModelScope.launch(Dispatchers.IO) {
        try {
            val body = getBody(mainUrl("mls/player/$id"))
                ?: return@launch withContext(Dispatchers.Main) { finishFetchMLSPlayerCopy(vm) }
            val response = gson.fromJson(body, MLSPlayerResponse::class.java)
            withContext(Dispatchers.Main) { applyMLSPlayerResponse(vm, response) }
        } catch (e: Exception) {
            writeLocalLog("FAIL [mls] player $id error=${e.message}")
            withContext(Dispatchers.Main) { finishFetchMLSPlayer(vm) }
        }
    }
}
