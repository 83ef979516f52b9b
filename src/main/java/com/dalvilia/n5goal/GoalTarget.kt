/*
 * Holds one goal record; every field is nullable and defaults to null.
 */
package com.dalvilia.n5goal

data class GoalTarget(
    val id: Int? = null,
    val userid: String? = null,
    val date: String? = null,
    val kmid: String? = null,
    val kslug: String? = null
)
