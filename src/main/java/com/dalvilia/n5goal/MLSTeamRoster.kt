/*
 * Holds an optional formation and player list, both null unless supplied.
 */
package com.dalvilia.n5goal

data class MLSTeamRoster(
    val formation: String? = null,
    val players: List<MLSRosterPlayer>? = null
)
