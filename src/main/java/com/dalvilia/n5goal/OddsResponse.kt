/*
 * Two teams with integer odds, or an error, and every field may be absent.
 */
package com.dalvilia.n5goal

data class OddsResponse(
    val team1: String? = null,
    val odds1: Int? = null,
    val team2: String? = null,
    val odds2: Int? = null,
    val error: String? = null
)
