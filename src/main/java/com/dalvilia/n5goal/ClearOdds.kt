/*
 * Resets both odds on the model to null, just as an errored odds response would.
 */
package com.dalvilia.n5goal

fun clearOdds(model: M5ViewModel) {
    model.odds1 = null
    model.odds2 = null
}
