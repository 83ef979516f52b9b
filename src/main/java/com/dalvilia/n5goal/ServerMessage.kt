/*
 * Carries one message: an id, its text and a my_reaction string.
 */
package com.dalvilia.n5goal

/**
 * Each field defaults to null, so an empty instance is valid.
 */
data class ServerMessage(
    val id: Int? = null,
    val text: String? = null,
    val my_reaction: String? = null,
)
