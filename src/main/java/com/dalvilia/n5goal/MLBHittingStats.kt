/*
 * Holds batting counts and rates, and each field defaults to null when absent.
 */
package com.dalvilia.n5goal

/**
 * Counts are Int, while rates such as avg and ops are kept as String.
 */
data class MLBHittingStats(
    val gamesPlayed: Int? = null,
    val atBats: Int? = null,
    val hits: Int? = null,
    val runs: Int? = null,
    val homeRuns: Int? = null,
    val rbi: Int? = null,
    val baseOnBalls: Int? = null,
    val strikeOuts: Int? = null,
    val stolenBases: Int? = null,
    val avg: String? = null,
    val obp: String? = null,
    val slg: String? = null,
    val ops: String? = null,
    val babip: String? = null,
    val groundOutsToAirouts: String? = null
)
