/*
 * Wraps one player detail, which defaults to null when none is given.
 */
package com.dalvilia.n5goal

data class MLBPlayerStatsResponse(
    val player: MLBPlayerDetail? = null
)
