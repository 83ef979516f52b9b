/*
 * Clears fetchingMLS without touching mlsMatch, unlike applyFetchedMLSMatch, which also stores the
 * match.
 */
package com.dalvilia.n5goal

fun finishFetchMLSMatch(model: M5ViewModel) {
    model.fetchingMLS = false
}
