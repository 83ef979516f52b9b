/*
 * Describes one team in a match, with every field nullable and null by default when not given.
 */
package com.dalvilia.n5goal

data class MLSMatchTeam(
    val id: Int? = null,
    val abbr: String? = null,
    val name: String? = null,
    val short: String? = null,
    val logo: String? = null,
    val score: Int? = null,
    val winner: Boolean? = null,
    val homeAway: String? = null,
    val win_prob: Double? = null
)
