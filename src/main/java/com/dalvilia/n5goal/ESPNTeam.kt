/*
 * Holds one team's names, logo and two colours; every field defaults to null when omitted.
 */
package com.dalvilia.n5goal

data class ESPNTeam(
    val displayName: String? = null,
    val shortDisplayName: String? = null,
    val logo: String? = null,
    val color: String? = null,
    val alternateColor: String? = null
)
