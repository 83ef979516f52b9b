/*
 * One market, with outcomes and outcomePrices kept as raw strings, and every field nullable.
 */
package com.dalvilia.n5goal

data class PolyMarket(
    val groupItemTitle: String? = null,
    val outcomePrices: String? = null,
    val outcomes: String? = null,
    val active: Boolean? = null,
    val closed: Boolean? = null,
    val sportsMarketType: String? = null
)
