/*
 * Describes one side of a competition: a homeAway string, team, score held as text and optional
 * records.
 */
package com.dalvilia.n5goal

data class ESPNCompetitor(
    val homeAway: String? = null,
    val team: ESPNTeam? = null,
    val score: String? = null,
    val records: List<ESPNRecord>? = null
)
