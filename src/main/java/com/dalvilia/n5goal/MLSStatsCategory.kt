/*
 * Holds a nullable list of stat items, null unless one is supplied.
 */
package com.dalvilia.n5goal

data class MLSStatsCategory(
    val items: List<MLSStatItem>? = null
)
