/*
 * Holds one league's list of teams, each entry wrapping a single team.
 */
package com.dalvilia.n5goal

data class ESPNTeamsLeague(
    val teams: List<ESPNTeamsWrapper>? = null
)
