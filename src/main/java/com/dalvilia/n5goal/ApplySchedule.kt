/*
 * Writes a fetched schedule into the view model (league, the given upcoming games, and the decoded
 * cities and season), then clears the schedule fetching flag.
 */
package com.dalvilia.n5goal

class ApplySchedule(
    private val model: M5ViewModel,
    private val league: String,
    private val upcoming: List<GameModel>,
    private val decoded: SchedulePublicResponse
) {
    fun execute() {
        model.scheduleLeagueActive = league
        model.scheduleGames = upcoming
        // Null cities become an empty list, so this writer never stores null.
        model.scheduleCities = decoded.cities ?: emptyList()
        model.scheduleSeason = decoded.season
        model.fetchingSchedule = false
    }
}
