package com.dalvilia.n5goal

fun M5ViewModel.applyGoalTargets(top2: List<GoalTarget>) {
    // An empty list clears this flag and leaves the league and polling unchanged.
    hasActiveGoalsToday = top2.isNotEmpty()

    // The first goal decides the league and which extra polling starts
    top2.firstOrNull()?.let { goal ->
        currentLeague = detectLeague(goal.kslug)
        writeLocalLog("OK [goals] detected league='$currentLeague' from kslug='${goal.kslug ?: "nil"}'")
        when (currentLeague) {
            "mlb" -> startMLBSpeedsPolling(this)
            "mls" -> startMLSPolling()
        }
    }
}
