/*
 * Wraps at most one ServerMessage, which may be null.
 */
package com.dalvilia.n5goal

/**
 * Equality compares the wrapped message, as data classes do.
 */
data class ServerMessageResponse(
    val message: ServerMessage? = null
)
