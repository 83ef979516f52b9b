package com.dalvilia.n5goal

// Stores the goal id (0 when absent) and takes the resolved name
// unless it is the "Unknown" placeholder.
internal fun applyGoal2Target(model: M5ViewModel, goal: GoalTarget, name: String) {
    model.goal2Id = goal.id ?: 0
    // An "Unknown" name leaves the earlier team2Name in place; the id always updates.
    if (name != "Unknown") {
        model.team2Name = name
    }
}
