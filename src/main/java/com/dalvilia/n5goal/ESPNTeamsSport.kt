/*
 * Holds one sport's leagues, the level between the root and each league.
 */
package com.dalvilia.n5goal

data class ESPNTeamsSport(
    val leagues: List<ESPNTeamsLeague>? = null
)
