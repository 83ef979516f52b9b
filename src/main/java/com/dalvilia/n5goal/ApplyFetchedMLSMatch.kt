/*
 * Stores the fetched match on the model and sets fetchingMLS to false in one step.
 */
package com.dalvilia.n5goal

fun applyFetchedMLSMatch(model: M5ViewModel, userMatch: MLSMatchData) {
    model.mlsMatch = userMatch
    model.fetchingMLS = false
}
