/*
 * Wraps one team, so each league entry nests its team one level deeper.
 */
package com.dalvilia.n5goal

data class ESPNTeamsWrapper(
    val team: ESPNTeam? = null
)
