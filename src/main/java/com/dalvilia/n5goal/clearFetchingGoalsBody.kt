/*
 * Has the same effect as clearFetchingGoals: it marks the goal fetch finished.
 */
package com.dalvilia.n5goal

internal fun clearFetchingGoalsBody(model: M5ViewModel) {
    model.fetchingGoals = false
}
