/*
 * Stores a found live MLB game and marks that fetch finished.
 */
package com.dalvilia.n5goal

internal fun applyLiveMLBGame(model: M5ViewModel, found: MLBGameData) {
    model.liveMLBGame = found
    model.fetchingLiveMLB = false
}
