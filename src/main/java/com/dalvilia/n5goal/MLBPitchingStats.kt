/*
 * Carries pitching figures as an immutable value; every field is nullable and defaults to null, so
 * partial data still builds.
 */
package com.dalvilia.n5goal

data class MLBPitchingStats(
    val gamesPlayed: Int? = null,
    val gamesStarted: Int? = null,
    val wins: Int? = null,
    val losses: Int? = null,
    val era: String? = null,
    val whip: String? = null,
    val strikeOuts: Int? = null,
    val baseOnBalls: Int? = null,
    val inningsPitched: String? = null,
    val saves: Int? = null,
    val holds: Int? = null,
    val strikeoutsPer9Inn: String? = null,
    val walksPer9Inn: String? = null,
)
