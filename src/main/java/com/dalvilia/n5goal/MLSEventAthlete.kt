/*
 * Athlete named in a key event, with an optional numeric id and full name.
 */
package com.dalvilia.n5goal

data class MLSEventAthlete(
    val id: Int? = null,
    val fullName: String? = null
)
