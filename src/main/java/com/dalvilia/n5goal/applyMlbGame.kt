package com.dalvilia.n5goal

// Keeps the current game when none was found, but always clears
// the fetching flag.
internal fun applyMlbGame(userGame: MLBGameData?, model: M5ViewModel) {
    // A null result leaves mlbGame as it was rather than nulling it.
    userGame?.let { model.mlbGame = it }
    model.fetchingMLB = false
}
