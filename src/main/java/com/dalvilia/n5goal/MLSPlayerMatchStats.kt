/*
 * Holds one player's per-match counting stats as nullable integers, each null when absent.
 */
package com.dalvilia.n5goal

data class MLSPlayerMatchStats(
    val appearances: Int? = null,
    val totalGoals: Int? = null,
    val goalAssists: Int? = null,
    val shotsOnTarget: Int? = null,
    val yellowCards: Int? = null,
    val redCards: Int? = null,
    val saves: Int? = null,
    val goalsConceded: Int? = null
)
