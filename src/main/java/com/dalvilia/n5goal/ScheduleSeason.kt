/*
 * Summarises a season with counts and first and last values.
 */
package com.dalvilia.n5goal

/**
 * All four default to null, so none is guaranteed.
 */
data class ScheduleSeason(
    val total: Int? = null,
    val remaining: Int? = null,
    val first: String? = null,
    val last: String? = null
)
