/*
 * Fetches a name for the goal's kmid, then stores the goal id and name on the main dispatcher.
 */
package com.dalvilia.n5goal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun M5ViewModel.loadGoal1Team(goal: GoalTarget) {
    val name = fetchKalshiName(goal.kmid.orEmpty())
    withContext(Dispatchers.Main) {
        goal1Id = goal.id ?: 0
        // An "Unknown" result keeps the previous team1Name.
        if (name != "Unknown") team1Name = name
    }
}
