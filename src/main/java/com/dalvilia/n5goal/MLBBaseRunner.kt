/*
 * Holds one runner's id, full name and sprint speed, all optional.
 */
package com.dalvilia.n5goal

data class MLBBaseRunner(
    val id: Int? = null,
    val fullName: String? = null,
    val sprint_speed: Double? = null
)
