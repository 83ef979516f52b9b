/*
 * Holds a player's identity, speed figures and hit-market fields.
 */
package com.dalvilia.n5goal

/**
 * Every property is nullable and defaults to null, so any may be omitted.
 */
data class MLBPlayerInfo(
    val id: Int? = null,
    val fullName: String? = null,
    val jersey: String? = null,
    val position: String? = null,
    val status: String? = null,
    val sprint_speed: Double? = null,
    val hp_to_1b: Double? = null,
    val bolts: Int? = null,
    val kalshi_hit_prob: Double? = null,
    val kalshi_hit_market: String? = null,
    val kalshi_hit_event: String? = null,
    val kalshi_hit_threshold: String? = null
)
