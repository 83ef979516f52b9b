/*
 * Describes one match roster entry with identity, lineup position and flags, and per-match stats.
 */
package com.dalvilia.n5goal

data class MLSRosterPlayer(
    val id: Int? = null,
    val fullName: String? = null,
    val shortName: String? = null,
    val headshot: String? = null,
    val jersey: String? = null,
    val position: String? = null,
    val starter: Boolean? = null,
    val subbedIn: Boolean? = null,
    val subbedOut: Boolean? = null,
    val formationPlace: Int? = null,
    val stats: MLSPlayerMatchStats? = null
)
