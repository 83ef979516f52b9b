/*
 * Team named in a key event, carrying only an optional numeric id.
 */
package com.dalvilia.n5goal

data class MLSEventTeamRef(
    val id: Int? = null
)
