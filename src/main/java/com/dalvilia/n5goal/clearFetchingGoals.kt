/*
 * Marks the goal fetch finished by resetting only the model's fetching flag.
 */
package com.dalvilia.n5goal

internal fun clearFetchingGoals(model: M5ViewModel) {
    model.fetchingGoals = false
}
