/*
 * Holds a match's statistics per side, away and home, as optional lists.
 */
package com.dalvilia.n5goal

data class MLSMatchStats(
    val away: List<MLSStatItem>? = null,
    val home: List<MLSStatItem>? = null
)
