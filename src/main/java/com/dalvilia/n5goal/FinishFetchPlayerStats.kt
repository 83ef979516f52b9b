/*
 * Resets fetchingPlayerStats to false, and no other function here touches this flag.
 */
package com.dalvilia.n5goal

fun finishFetchPlayerStats(model: M5ViewModel) {
    model.fetchingPlayerStats = false
}
