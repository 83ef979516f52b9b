package com.dalvilia.n5goal

import kotlin.jvm.internal.Ref

class ApplySchedule(
    private val model: M5ViewModel,
    private val target: Ref.ObjectRef<String>,
    private val upcoming: List<GameModel>,
    private val decoded: SchedulePublicResponse
) {
    fun execute() {
        // The ref is read when this runs, not when built.
        model.scheduleLeagueActive = target.element
        model.scheduleGames = upcoming
        // Null cities become an empty list.
        model.scheduleCities = decoded.cities ?: emptyList()
        model.scheduleSeason = decoded.season
        model.fetchingSchedule = false
    }
}
