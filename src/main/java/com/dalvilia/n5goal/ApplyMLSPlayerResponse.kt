/*
 * Copies player and stats from a possibly null response onto the model, so a null response clears
 * both.
 */
package com.dalvilia.n5goal

fun applyMLSPlayerResponse(model: M5ViewModel, response: MLSPlayerResponse?) {
    model.selectedMLSPlayer = response?.player
    model.selectedMLSPlayerStats = response?.stats
    model.fetchingMLSPlayer = false
}
