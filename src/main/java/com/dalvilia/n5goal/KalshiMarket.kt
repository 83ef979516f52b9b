/*
 * Holds a market's title and two subtitle texts, each optional.
 */
package com.dalvilia.n5goal

data class KalshiMarket(
    val title: String? = null,
    val subtitle: String? = null,
    val yes_sub_title: String? = null
)
