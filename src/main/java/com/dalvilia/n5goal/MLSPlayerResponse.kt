/*
 * Pairs player detail with grouped stats categories; both default to null.
 */
package com.dalvilia.n5goal

data class MLSPlayerResponse(
    val player: MLSPlayerDetail? = null,
    val stats: MLSPlayerStatsCategories? = null
)
