package com.dalvilia.n5goal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Resolves the Kalshi name for the goal's kmid, then applies the
// second goal target on the main dispatcher.
internal suspend fun loadGoal2Team(goal: GoalTarget, model: M5ViewModel) {
    // A missing kmid is still looked up, as an empty string.
    val kmid = goal.kmid ?: ""
    val name = fetchKalshiName(kmid)
    // Only the model update is confined to the main dispatcher.
    withContext(Dispatchers.Main) {
        applyGoal2Target(model, goal, name)
    }
}
