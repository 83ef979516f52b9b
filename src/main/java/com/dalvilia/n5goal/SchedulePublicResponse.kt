/*
 * Wraps a schedule payload with league, location, a season summary and its games.
 */
package com.dalvilia.n5goal

/**
 * Both lists may be null rather than empty.
 */
data class SchedulePublicResponse(
    val league: String? = null,
    val city: String? = null,
    val country: String? = null,
    val cities: List<String>? = null,
    val season: ScheduleSeason? = null,
    val games: List<SchedulePublicGame>? = null
)
