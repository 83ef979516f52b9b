package com.dalvilia.n5goal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Launches one job for the first goal target and one for the
// second, when they are present.
internal fun CoroutineScope.launchTop2Goals(
    top2: List<GoalTarget>,
    model: M5ViewModel,
) {
    if (top2.isNotEmpty()) {
        val target = top2[0]
        // The two jobs run concurrently, so either may finish first.
        launch { model.loadGoal1Team(target) }
    }
    // Entries after the second are ignored.
    if (top2.size > 1) {
        val target = top2[1]
        launch { loadGoal2Team(target, model) }
    }
}
