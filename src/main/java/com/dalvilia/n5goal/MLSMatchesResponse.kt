/*
 * Wraps a match list, which stays null when no matches are supplied.
 */
package com.dalvilia.n5goal

data class MLSMatchesResponse(
    val matches: List<MLSMatchData>? = null
)
