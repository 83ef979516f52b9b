package com.dalvilia.n5goal

/**
 * Both fields default to null, so callers must handle missing ok and error.
 */
data class ServerReactResponse(
    val ok: Boolean? = null,
    val error: String? = null
)
