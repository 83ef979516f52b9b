/*
 * Holds one batter's id, name, sprint speed and hit-market fields; every property is nullable and
 * defaults to null.
 */
package com.dalvilia.n5goal

data class MLBBatterInfo(
    val id: Int? = null,
    val fullName: String? = null,
    val sprint_speed: Double? = null,
    val kalshi_hit_prob: Double? = null,
    val kalshi_hit_market: String? = null,
    val kalshi_hit_event: String? = null,
    val kalshi_hit_threshold: String? = null
)
