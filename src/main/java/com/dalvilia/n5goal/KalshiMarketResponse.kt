/*
 * Wraps a single optional market object, null when absent.
 */
package com.dalvilia.n5goal

data class KalshiMarketResponse(val market: KalshiMarket? = null)
