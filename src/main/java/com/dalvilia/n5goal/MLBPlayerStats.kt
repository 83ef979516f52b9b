/*
 * Groups a player's hitting, pitching and fielding stats, each of which may be null.
 */
package com.dalvilia.n5goal

data class MLBPlayerStats(
    val hitting: MLBHittingStats? = null,
    val pitching: MLBPitchingStats? = null,
    val fielding: MLBFieldingStats? = null
)
