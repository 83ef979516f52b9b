/*
 * An event's title, start time and markets, where any field may be missing.
 */
package com.dalvilia.n5goal

data class PolyEvent(
    val title: String? = null,
    val startTime: String? = null,
    val markets: List<PolyMarket>? = null
)
