package com.dalvilia.n5goal

import java.util.UUID

/**
 * Result of testing one server in the speed test.
 * A random id is generated when none is given.
 */
data class SpeedTestServerResult(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val ok: Boolean,
    val latencyMs: Double? = null,
    val serverTime: Double? = null,
    val errorText: String? = null
)
