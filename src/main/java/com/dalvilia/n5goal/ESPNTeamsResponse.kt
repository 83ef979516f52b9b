/*
 * Is the root of the teams data: sports hold leagues, leagues hold wrapped teams.
 */
package com.dalvilia.n5goal

data class ESPNTeamsResponse(
    val sports: List<ESPNTeamsSport>? = null
)
