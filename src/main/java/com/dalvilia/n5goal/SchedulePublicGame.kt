/*
 * Holds one scheduled game: where it is played, venue coordinates, each side's name, abbreviation,
 * logo and probability, and a draw probability.
 */
package com.dalvilia.n5goal

/**
 * Every property is nullable with a null default, so any may be missing.
 */
data class SchedulePublicGame(
    val id: String? = null,
    val date: String? = null,
    val city: String? = null,
    val state: String? = null,
    val country: String? = null,
    val venue: String? = null,
    val lat: Double? = null,
    val lon: Double? = null,

    val away_team: String? = null,
    val away_abbr: String? = null,
    val away_logo: String? = null,
    val away_prob: Double? = null,

    val home_team: String? = null,
    val home_abbr: String? = null,
    val home_logo: String? = null,
    val home_prob: Double? = null,

    val draw_prob: Double? = null
)
