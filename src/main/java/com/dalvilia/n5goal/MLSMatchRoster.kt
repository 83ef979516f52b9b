/*
 * Pairs the away and home team rosters of one match; either may be null.
 */
package com.dalvilia.n5goal

data class MLSMatchRoster(
    val away: MLSTeamRoster? = null,
    val home: MLSTeamRoster? = null
)
