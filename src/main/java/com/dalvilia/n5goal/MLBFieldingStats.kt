/*
 * Groups a player's fielding counts as nullable Ints, except fieldingPercentage, which is held as
 * a String.
 */
package com.dalvilia.n5goal

data class MLBFieldingStats(
    val gamesPlayed: Int? = null,
    val gamesStarted: Int? = null,
    val putOuts: Int? = null,
    val assists: Int? = null,
    val errors: Int? = null,
    val fieldingPercentage: String? = null,
    val doublePlays: Int? = null
)
